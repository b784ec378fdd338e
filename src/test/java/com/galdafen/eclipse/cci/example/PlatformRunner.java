package com.galdafen.eclipse.cci.example;

import org.junit.runners.BlockJUnit4ClassRunner;

/**
 * Runs a test class as the example bundle loads it, in the running Eclipse Platform.
 */
public class PlatformRunner extends BlockJUnit4ClassRunner
{
	public PlatformRunner(Class<?> testClass) throws Exception
	{
		// The same class, loaded through the example bundle, so the tests see the platform's
		// classes.
		super(Launcher.start().loadClass(testClass.getName()));
	}
}
