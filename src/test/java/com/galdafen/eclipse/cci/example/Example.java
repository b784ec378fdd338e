/*
 * Boots the Eclipse Platform through Launcher, then runs the example as the example bundle loads
 * it. Each folder named on the command line becomes an open workspace project with the example
 * builder. After that, every line of standard input triggers one refresh of all those projects and
 * one workspace build, until input ends.
 */
package com.galdafen.eclipse.cci.example;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;

import com.galdafen.eclipse.cci.builder.CommonIncrementalProjectBuilder;

/**
 * The example's start: Example DIR... makes each folder a project with the example builder, then
 * builds the workspace once for each line of standard input: "full", "clean", or any other line
 * for an incremental build.
 */
public class Example
{
	public static void main(String[] args) throws Exception
	{
		// run is invoked on the class as the example bundle loads it, not on this class-path copy;
		// the cast to Object passes the array as the single argument instead of spreading it as
		// varargs.
		Launcher.start().loadClass(Example.class.getName()).getMethod("run", String[].class).invoke(null, (Object) args);
		// The JVM is ended explicitly once run returns, with the framework from Launcher still
		// started.
		System.exit(0);
	}

	public static void run(String[] dirs) throws Exception
	{
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IWorkspaceDescription description = workspace.getDescription();
		// With auto-building off, builds happen only through the workspace.build call below, once
		// per input line.
		description.setAutoBuilding(false);
		workspace.setDescription(description);

		List<IProject> projects = new ArrayList<IProject>();
		for ( String dir : dirs )
		{
			File folder = new File(dir).getAbsoluteFile();
			IPath location = IPath.fromFile(folder);
			// The project is named after the folder's last segment, so two folders with the same
			// name map to one project and the second create fails.
			IProject project = workspace.getRoot().getProject(folder.getName());
			// An existing .project is loaded so that its description is kept; setLocation then
			// makes the project use the folder in place.
			IProjectDescription desc = new File(folder, ".project").exists()
					? workspace.loadProjectDescription(location.append(".project"))
					: workspace.newProjectDescription(folder.getName());
			desc.setLocation(location);
			project.create(desc, null);
			project.open(null);
			CommonIncrementalProjectBuilder.addToProject(project, ExampleBuilder.ID);
			projects.add(project);
		}

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for ( String line ; (line = in.readLine()) != null ; )
		{
			// The refresh lets the next build see files changed outside Eclipse since the previous
			// line.
			for ( IProject project : projects )
				project.refreshLocal(IResource.DEPTH_INFINITE, null);
			// Matching is exact: "full" gives FULL_BUILD, "clean" gives CLEAN_BUILD, and "Full" or
			// an empty line gives INCREMENTAL_BUILD.
			int kind = line.equals("full") ? IncrementalProjectBuilder.FULL_BUILD
					: line.equals("clean") ? IncrementalProjectBuilder.CLEAN_BUILD : IncrementalProjectBuilder.INCREMENTAL_BUILD;
			workspace.build(kind, null);
		}
	}
}
