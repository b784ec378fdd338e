/*
 * Each test makes a uniquely named project with project(), which adds the builder, writes the
 * files and runs a first incremental build. It then changes files and builds again. Outputs are
 * checked through out(), which reads bin/<source>.out. Rewrites are checked through stamp(): an
 * unchanged modification stamp means that build did not write the file. The workspace is shared by
 * all tests in the JVM, so project names must not repeat.
 */
package com.galdafen.eclipse.cci.example;

import static org.eclipse.core.resources.IncrementalProjectBuilder.CLEAN_BUILD;
import static org.eclipse.core.resources.IncrementalProjectBuilder.FULL_BUILD;
import static org.eclipse.core.resources.IncrementalProjectBuilder.INCREMENTAL_BUILD;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.galdafen.eclipse.cci.builder.BuildState;
import com.galdafen.eclipse.cci.builder.BuildStateManager;
import com.galdafen.eclipse.cci.builder.CommonIncrementalProjectBuilder;

/**
 * What the library does, run through the example builder in the running Eclipse workspace. Which
 * sources a build wrote shows in the modification stamps of their .out files.
 */
@RunWith(PlatformRunner.class)
public class ExampleBuilderTest
{
	@BeforeClass
	public static void autoBuildOff() throws Exception
	{
		// With auto-building off, stamps change only on the explicit builds.
		IWorkspaceDescription description = workspace().getDescription();
		description.setAutoBuilding(false);
		workspace().setDescription(description);
	}

	@Test
	public void addsTheBuilderOnceAndRemovesEveryCommandAndMarker() throws Exception
	{
		IProject project = project("Install", "src/a.txt", "use missing.txt");
		CommonIncrementalProjectBuilder.addToProject(project, ExampleBuilder.ID);
		// Adding the builder once yields one command; a second command with the same ID is then
		// added by hand.
		assertEquals(1, project.getDescription().getBuildSpec().length);

		IProjectDescription desc = project.getDescription();
		ICommand other = desc.newCommand();
		other.setBuilderName(ExampleBuilder.ID);
		other.setArguments(Map.of("k", "v"));
		desc.setBuildSpec(new ICommand[] { desc.getBuildSpec()[0], other });
		project.setDescription(desc, null);
		// The one marker comes from "use missing.txt" in the first build.
		assertEquals(1, markers(project).length);

		// Both commands with the ID and every PROBLEM marker are expected to go.
		CommonIncrementalProjectBuilder.removeFromProject(project, ExampleBuilder.ID, new String[] { IMarker.PROBLEM });
		assertEquals(0, project.getDescription().getBuildSpec().length);
		assertEquals(0, markers(project).length);
	}

	@Test
	public void fullBuildBuildsEveryAcceptedSource() throws Exception
	{
		IProject project = project("Full", "src/a.txt", "a", "src/sub/b.txt", "b\nuse ../a.txt", "src/c.md", "c");
		assertEquals("a\n", out(project, "a.txt"));
		assertEquals("b\na\n", out(project, "sub/b.txt"));
		// b.txt resolves ../a.txt from src/sub; c.md is not a .txt file, so it has no output.
		assertNull(out(project, "c.md"));
	}

	@Test
	public void incrementalBuildRebuildsChangedSourcesAndTheirDependants() throws Exception
	{
		IProject project = project("Incremental", "src/a.txt", "a", "src/b.txt", "use a.txt", "src/c.txt", "use b.txt",
				"src/d.txt", "d", "src/e.txt", "e");
		long d = stamp(project, "d.txt");
		// Trace: a2 rebuilds b as its dependant, giving "a2\n". c changes, and its use b.txt
		// copies b's source text "use a.txt" unexpanded, giving "c\nuse a.txt\n". d is untouched,
		// so its stamp stays, and e is deleted, so its output goes.
		write(project, "src/a.txt", "a2", "src/c.txt", "c\nuse b.txt");
		project.getFile("src/e.txt").delete(true, null);
		project.build(INCREMENTAL_BUILD, null);
		assertEquals("a2\n", out(project, "b.txt"));
		assertEquals("c\nuse a.txt\n", out(project, "c.txt"));
		assertEquals(d, stamp(project, "d.txt"));
		assertNull(out(project, "e.txt"));

		long b = stamp(project, "b.txt");
		// A second build with nothing changed writes nothing.
		project.build(INCREMENTAL_BUILD, null);
		assertEquals(b, stamp(project, "b.txt"));
	}

	@Test
	public void removalInTheTargetContainerForcesAFullBuild() throws Exception
	{
		IProject project = project("Fallback", "src/a.txt", "a", "src/b.txt", "b");
		long a = stamp(project, "a.txt");
		// Deleting an output in bin is expected to rebuild everything, so a's stamp changes too.
		project.getFile("bin/b.txt.out").delete(true, null);
		project.build(INCREMENTAL_BUILD, null);
		assertEquals("b\n", out(project, "b.txt"));
		assertNotEquals(a, stamp(project, "a.txt"));
	}

	@Test
	public void changedInterfaceOfARequiredProjectRebuildsItsDependants() throws Exception
	{
		IProject a = project("ReqA", "src/a.txt", "a1");
		// e uses a missing file, so it carries a dependency error.
		IProject b = project("ReqB", "src/b.txt", "use /ReqA/src/a.txt", "src/c.txt", "c", "src/e.txt", "use missing.txt");
		IProjectDescription desc = b.getDescription();
		desc.setReferencedProjects(new IProject[] { a });
		b.setDescription(desc, null);
		workspace().build(INCREMENTAL_BUILD, null);
		long c = stamp(b, "c.txt");

		write(a, "src/a.txt", "a2");
		workspace().build(INCREMENTAL_BUILD, null);
		assertEquals("a2\n", out(b, "b.txt"));
		// Only b.txt uses /ReqA/src/a.txt, so c keeps its stamp.
		assertEquals(c, stamp(b, "c.txt"));

		long e = stamp(b, "e.txt");
		// A .md file is not a source, so no interface changes, and e is expected not to be rebuilt
		// despite its dependency error.
		write(a, "src/x.md", "changes no interface");
		workspace().build(INCREMENTAL_BUILD, null);
		assertEquals(e, stamp(b, "e.txt"));

		write(a, "src/a.txt", "a3");
		// ReqA is built on its own first; ReqB's next build must still pick up a3.
		a.build(FULL_BUILD, null);
		workspace().build(INCREMENTAL_BUILD, null);
		assertEquals("a3\n", out(b, "b.txt"));
	}

	@Test
	public void cleanDeletesMarkersDerivedResourcesAndEmptyFolders() throws Exception
	{
		IProject project = project("Clean", "src/x/a.txt", "use missing.txt");
		project.build(CLEAN_BUILD, null);
		assertEquals(0, markers(project).length);
		// bin is expected to lose the output and the now empty folder x.
		assertEquals(0, project.getFolder("bin").members().length);

		project.build(INCREMENTAL_BUILD, null);
		// After clean, the next incremental build is expected to build everything again.
		assertEquals("use missing.txt\n", out(project, "x/a.txt"));
	}

	@Test
	public void failedRequirementsDropMarkersAndStateAndBuildNothing() throws Exception
	{
		IProject project = project("Requirements", "src/a.txt", "use missing.txt");
		long a = stamp(project, "a.txt");
		// Moving src makes checkBuildRequirements false.
		project.getFolder("src").move(project.getFolder("moved").getFullPath(), true, null);
		project.build(INCREMENTAL_BUILD, null);
		assertEquals(0, markers(project).length);
		assertEquals(a, stamp(project, "a.txt"));

		project.getFolder("src").create(true, true, null);
		project.build(INCREMENTAL_BUILD, null);
		// src is back but empty, and the earlier a.txt.out is expected to be gone.
		assertNull(out(project, "a.txt"));
	}

	@Test
	public void cancelledBuildLeadsToAFullBuild() throws Exception
	{
		IProject project = project("Cancel", "src/a.txt", "a", "src/b.txt", "b");
		long b = stamp(project, "b.txt");
		write(project, "src/a.txt", "a2");
		try
		{
			project.build(INCREMENTAL_BUILD, new NullProgressMonitor()
			{
				public void subTask(String name)
				{
					// The build is cancelled as soon as a subtask name starting with "Invoking" is
					// reported.
					setCanceled(name.startsWith("Invoking"));
				}
			});
		}
		catch ( OperationCanceledException e )
		{
			// the workspace passes the cancellation on
		}
		// The cancelled build is expected to leave no a.txt.out.
		assertNull(out(project, "a.txt"));

		project.build(INCREMENTAL_BUILD, null);
		assertEquals("a2\n", out(project, "a.txt"));
		// b did not change, yet it is rewritten, so the build after a cancel is full.
		assertNotEquals(b, stamp(project, "b.txt"));
	}

	@Test
	public void linkedSourcesAtOneLocationAreRebuiltTogether() throws Exception
	{
		IProject project = project("Linked", "src/a.txt", "a", "src/b.txt", "use /Linked/src/a.txt");
		project.getFolder("src/link").create(true, true, null);
		// src/link/b.txt links to the same location as src/b.txt, so both are dependants of
		// a.txt's location.
		project.getFile("src/link/b.txt").createLink(project.getFile("src/b.txt").getLocation(), 0, null);
		project.build(INCREMENTAL_BUILD, null);
		write(project, "src/a.txt", "a2");
		project.build(INCREMENTAL_BUILD, null);
		assertEquals("a2\n", out(project, "b.txt"));
		assertEquals("a2\n", out(project, "link/b.txt"));
	}

	@Test
	public void buildStateIsKeptPerProjectAndBuilder() throws Exception
	{
		IProject project = project("State", "src/a.txt", "a");
		// The new ExampleBuilder only supplies the class for the key, so this returns the state of
		// the builder the workspace ran.
		BuildState state = BuildStateManager.getInstance().getBuildState(project, new ExampleBuilder());
		assertTrue(state.hasSource(project.getFile("src/a.txt")));
		assertArrayEquals(new IResource[] { project.getFile("bin/a.txt.out") }, state.getDerivedResources(project.getFile("src/a.txt")));

		project.build(FULL_BUILD, null);
		// A full build is expected to keep the same state object.
		assertSame(state, BuildStateManager.getInstance().getBuildState(project, new ExampleBuilder()));
	}

	@Test
	public void removedSourceLeavesNoEmptyFoldersUpToTheTargetContainer() throws Exception
	{
		IProject project = project("EmptyFolders", "src/x/y/a.txt", "a");
		project.getFile("src/x/y/a.txt").delete(true, null);
		project.build(INCREMENTAL_BUILD, null);
		// bin/x/y and bin/x are expected to be removed, but bin itself is kept.
		assertFalse(project.getFolder("bin/x").exists());
		assertTrue(project.getFolder("bin").exists());
	}

	@Test
	public void sourceWithADependencyErrorIsRebuiltOnceTheUsedFileAppears() throws Exception
	{
		IProject project = project("DependencyError", "src/a.txt", "use b.txt");
		long a = stamp(project, "a.txt");
		project.build(INCREMENTAL_BUILD, null);
		// Nothing changed, so the source with the error is not rebuilt yet.
		assertEquals(a, stamp(project, "a.txt"));

		write(project, "src/b.txt", "b");
		project.build(INCREMENTAL_BUILD, null);
		// Once b.txt appears, a is rebuilt and its marker is gone.
		assertEquals("b\n", out(project, "a.txt"));
		assertEquals(0, markers(project).length);
	}

	@Test
	public void dependencyCycleEnds() throws Exception
	{
		IProject project = project("Cycle", "src/a.txt", "a\nuse b.txt", "src/b.txt", "b\nuse a.txt");
		write(project, "src/a.txt", "a2\nuse b.txt");
		project.build(INCREMENTAL_BUILD, null);
		// Each file copies the other's source text unexpanded, so the cycle ends after one rebuild
		// of each.
		assertEquals("a2\nb\nuse a.txt\n", out(project, "a.txt"));
		assertEquals("b\na2\nuse b.txt\n", out(project, "b.txt"));
	}

	private static IWorkspace workspace()
	{
		return ResourcesPlugin.getWorkspace();
	}

	/**
	 * @return a new project with the example builder and the given files, fully built
	 */
	private static IProject project(String name, String... pathsAndTexts) throws Exception
	{
		IProject project = workspace().getRoot().getProject(name);
		project.create(null);
		project.open(null);
		CommonIncrementalProjectBuilder.addToProject(project, ExampleBuilder.ID);
		write(project, pathsAndTexts);
		project.build(INCREMENTAL_BUILD, null);
		return project;
	}

	private static void write(IProject project, String... pathsAndTexts) throws Exception
	{
		// Arguments are path and text pairs, so an odd count throws ArrayIndexOutOfBoundsException
		// on the last path.
		for ( int i = 0 ; i < pathsAndTexts.length ; i += 2 )
		{
			IFile file = project.getFile(pathsAndTexts[i]);
			InputStream content = new ByteArrayInputStream(pathsAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
			// Missing folders are created first, so nested paths such as src/x/y/a.txt work.
			ExampleBuilder.createFolders(file.getParent());
			if ( file.exists() )
				file.setContents(content, true, false, null);
			else
				file.create(content, true, null);
		}
	}

	private static String out(IProject project, String source) throws Exception
	{
		IFile file = project.getFile("bin/" + source + ".out");
		// A missing output gives null, which tests check with assertNull.
		return file.exists() ? ExampleBuilder.read(file) : null;
	}

	private static long stamp(IProject project, String source)
	{
		// For a missing file this returns IResource.NULL_STAMP.
		return project.getFile("bin/" + source + ".out").getModificationStamp();
	}

	private static IMarker[] markers(IProject project) throws Exception
	{
		return project.findMarkers(IMarker.PROBLEM, false, IResource.DEPTH_INFINITE);
	}
}
