/*
 * Prints a fixed marker line and then each argument with its index, first to standard output and
 * then to standard error, and exits with code 0. Exceptions raised during printing are swallowed,
 * so they do not change the exit code.
 */
package com.lansadex.automationserver.test;

import com.lansadex.openfoundation.util.XPSystem;

public class TestExternalOperation {

    public TestExternalOperation() {
        super();
    }

    public static void main(String[] args) {
        int nReturnCode = 0;
        try {
            XPSystem.Out.WriteLine("stdout TestExternalOperation");
            for (int i = 0; i < args.length; i++) {
                XPSystem.Out.WriteLine("arg " + i + ": " + args[i]);
            }
            XPSystem.Error.WriteLine("stderr TestExternalOperation");
            for (int i = 0; i < args.length; i++) {
                XPSystem.Error.WriteLine("arg " + i + ": " + args[i]);
            }
        } catch (Exception e) {

        }
        XPSystem.Exit(nReturnCode);
    }
}
