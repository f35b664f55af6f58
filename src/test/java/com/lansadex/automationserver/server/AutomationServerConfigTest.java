/*
 * Builds AutomationServerConfig from a file: Config writes the text as automationserver.conf in a
 * fresh temporary folder and reads it back through the constructor, and each assertion checks one
 * getter.
 */
package com.lansadex.automationserver.server;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

class AutomationServerConfigTest
{
	@TempDir
	Path dir;

	AutomationServerConfig Config(String settings) throws Exception
	{
		Files.write(dir.resolve("automationserver.conf"), settings.getBytes());
		return new AutomationServerConfig(dir.toString());
	}

	@Test
	void maxConcurrentJobsIsClampedTo1To100() throws Exception
	{
		// 0 is raised to 1 and 250 is lowered to 100; an empty file gives the default of 5.
		assertEquals(1, Config("automation-server:max-concurrent-jobs = 0").getMaxConcurrentJobs());
		assertEquals(100, Config("automation-server:max-concurrent-jobs = 250").getMaxConcurrentJobs());
		assertEquals(5, Config("").getMaxConcurrentJobs());
	}

	@Test
	void jobJvmArgumentsAreTheValueOfTheKeyTheConfigNames() throws Exception
	{
		// job-jvm-config names another key, and that key's value is used ahead of jvm-safe. If it
		// is absent, jvm-safe applies, and if the named key is missing, the result is -Xms32m
		// -Xmx512m.
		assertEquals("-Xmx64m", Config("automation-server:job-jvm-config = small\nsmall = -Xmx64m\nautomation-server:jvm-safe = -Xmx1g").getJobJVMArgs());
		assertEquals("-Xmx1g", Config("automation-server:jvm-safe = -Xmx1g").getJobJVMArgs());
		assertEquals("-Xms32m -Xmx512m", Config("automation-server:job-jvm-config = missing").getJobJVMArgs());
	}
}
