// Stand-in for the portal platform's openkernel exception of this name (the platform is absent).
// Unchecked.
package com.lansadex.openkernel.exceptions;

public class OKConfigInvalidNameException extends RuntimeException
{
}
