package com.galdafen.eclipse.cci.example;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.Manifest;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Starts the Eclipse Platform: an embedded Equinox framework with every OSGi bundle on the class
 * path installed from where it lies, the library's and the example's own classes among them.
 */
public class Launcher
{
	private static Bundle example;

	/**
	 * Boots the framework once per JVM, with a new workspace under target/.
	 *
	 * @return the example bundle, through which the example's and the tests' classes are loaded
	 */
	public static synchronized Bundle start() throws Exception
	{
		// Later calls, e.g. one from each test class, reuse the running framework.
		if ( example != null )
			return example;
		Path target = Paths.get("target").toAbsolutePath();
		Path workspace = target.resolve("workspace");
		if ( Files.exists(workspace) )
			Files.walk(workspace).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);

		Map<String, String> config = new HashMap<String, String>();
		config.put(Constants.FRAMEWORK_STORAGE, target.resolve("osgi").toString());
		// The bundle cache is cleared on the first init of each run.
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		config.put("osgi.instance.area", workspace.toUri().toString());
		// JUnit is shared with the example bundle through the system bundle
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "org.junit,org.junit.runner,org.junit.runners,org.junit.runners.model");
		// Uses the first framework implementation found on the class path.
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		BundleContext context = framework.getBundleContext();

		List<Bundle> bundles = new ArrayList<Bundle>();
		Enumeration<URL> manifests = Launcher.class.getClassLoader().getResources("META-INF/MANIFEST.MF");
		while ( manifests.hasMoreElements() )
		{
			URL url = manifests.nextElement();
			String name;
			try ( InputStream in = url.openStream() )
			{
				name = new Manifest(in).getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME);
			}
			// org.eclipse.osgi is the system bundle itself
			if ( name == null || name.startsWith("org.eclipse.osgi;") )
				continue;
			// For example, jar:file:/x.jar!/META-INF/MANIFEST.MF gives file:/x.jar, and
			// file:/d/META-INF/MANIFEST.MF gives file:/d.
			String location = url.toString().replaceFirst("^jar:", "").replaceFirst("!?/META-INF/MANIFEST.MF$", "");
			// "reference:" installs the bundle from where it lies, without copying it.
			Bundle bundle = context.installBundle("reference:" + location);
			bundles.add(bundle);
			// Matches only a name followed by directives such as ;singleton:=true.
			if ( name.startsWith("com.galdafen.eclipse.cci.example;") )
				example = bundle;
		}
		for ( Bundle bundle : bundles )
		{
			// Fragments cannot be started; they attach to their host.
			if ( bundle.getHeaders().get(Constants.FRAGMENT_HOST) == null )
				bundle.start(Bundle.START_ACTIVATION_POLICY);
		}
		// Returns null if no example bundle was found.
		return example;
	}
}
