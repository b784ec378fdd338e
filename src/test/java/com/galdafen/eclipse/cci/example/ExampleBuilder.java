/*
 * For each source in the build state's build-required set, this builder reads the text and
 * replaces each "use X" line with X's text. It writes the result under bin and records the output
 * and the used files' locations in the BuildState. A used file that does not exist leaves a
 * problem marker and a dependency-error entry instead. The monitor from the outer build is kept in
 * a field so the per-source loop can check for cancellation.
 */
package com.galdafen.eclipse.cci.example;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceProxy;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;

import com.galdafen.eclipse.cci.builder.BuildState;
import com.galdafen.eclipse.cci.builder.CommonIncrementalProjectBuilder;

/**
 * The library's example: builds each .txt file under src into bin/(same path).out, holding the
 * source's text with every line "use X" replaced by the text of X, a path relative to the source's
 * folder or a workspace path such as /A/src/a.txt.
 */
public class ExampleBuilder extends CommonIncrementalProjectBuilder
{
	public static final String ID = "com.galdafen.eclipse.cci.example.builder";

	private IProgressMonitor monitor;

	protected IProject[] build(int kind, Map args, IProgressMonitor monitor) throws CoreException
	{
		// The monitor is saved before delegating because build(BuildState) takes none.
		this.monitor = monitor;
		return super.build(kind, args, monitor);
	}

	protected SourceAndTargetContainer[] getSourceAndTargetContainers()
	{
		IProject project = getProject();
		return new SourceAndTargetContainer[] {
				new SourceAndTargetContainer(project.getFolder("src"), project.getFolder("bin"))
		};
	}

	protected int acceptSourceResource(SourceAndTargetContainer sourceAndTargetContainer, IResourceProxy proxy)
	{
		if ( proxy.getType() != IResource.FILE )
			return ACCEPT;
		// Folders return ACCEPT alone, .txt files return ACCEPT | SOURCE | INTERFACE, and every
		// other file returns DECLAIN; for example, src/c.md gets no output.
		return proxy.getName().endsWith(".txt") ? ACCEPT | SOURCE | INTERFACE : DECLAIN;
	}

	protected void build(BuildState buildState) throws CoreException
	{
		IResource[] sources = buildState.getBuildRequiredSources();
		for ( int i = 0 ; i < sources.length ; i++ )
		{
			// The cancellation check runs between sources, so sources already written in this loop
			// keep their outputs.
			if ( monitor != null && monitor.isCanceled() )
				throw new OperationCanceledException();
			IFile source = (IFile) sources[i];
			StringBuilder text = new StringBuilder();
			List<IPath> dependencies = new ArrayList<IPath>();
			for ( Iterator<String> lines = read(source).lines().iterator() ; lines.hasNext() ; )
			{
				String line = lines.next();
				if ( line.startsWith("use ") )
				{
					// "use ../a.txt" gives "../a.txt", resolved against the source's folder; a
					// leading slash, as in /ReqA/src/a.txt, resolves from the workspace root.
					String used = line.substring(4).trim();
					IFile usedFile = used.startsWith("/") ? ResourcesPlugin.getWorkspace().getRoot().getFile(IPath.fromPortableString(used))
							: source.getParent().getFile(IPath.fromPortableString(used));
					if ( usedFile.exists() )
					{
						// The dependency is recorded by file-system location, the key
						// BuildState.getDependants matches on.
						dependencies.add(usedFile.getLocation());
						// One trailing line break is stripped because '\n' is appended below: a
						// used file "a\n" becomes the line "a". The used file's own "use" lines
						// are copied unexpanded.
						line = read(usedFile).replaceFirst("\\R\\z", "");
					}
					else
					{
						IMarker marker = source.createMarker(IMarker.PROBLEM);
						marker.setAttribute(IMarker.MESSAGE, "missing " + used);
						marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
						// The source still gets an output, with the "use" line kept as written.
						buildState.addSourceWithDependencyErrors(source.getLocation());
						System.out.println("missing " + used + " in " + source.getProjectRelativePath());
					}
				}
				text.append(line).append('\n');
			}
			// The output path is relative to the source container: src/sub/b.txt gives sub/b.txt,
			// then bin/sub/b.txt.out.
			IPath path = source.getFullPath().makeRelativeTo(buildState.getSourceContainer(source).getFullPath());
			IFile out = getProject().getFolder("bin").getFile(path.addFileExtension("out"));
			createFolders(out.getParent());
			InputStream content = new ByteArrayInputStream(text.toString().getBytes(StandardCharsets.UTF_8));
			if ( out.exists() )
				out.setContents(content, true, false, null);
			else
				out.create(content, true, null);
			out.setDerived(true, null);
			buildState.addDerivedResource(source, out);
			// Dependencies are replaced on each build, with an empty array when there are no uses,
			// so stale entries from an earlier text do not remain.
			buildState.addDependencies(source.getLocation(), dependencies.toArray(new IPath[0]));
			System.out.println("built " + source.getProjectRelativePath());
		}
	}

	/**
	 * The method recurses up to the first existing ancestor, then creates the missing folders
	 * top-down.
	 */
	static void createFolders(IContainer container) throws CoreException
	{
		if ( container.exists() )
			return;
		createFolders(container.getParent());
		((IFolder) container).create(true, true, null);
	}

	static String read(IFile file) throws CoreException
	{
		try ( InputStream in = file.getContents(true) )
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		catch ( IOException e )
		{
			// An IOException becomes a CoreException naming the file.
			throw new CoreException(Status.error("cannot read " + file.getFullPath(), e));
		}
	}

	protected String[] getMarkerIds()
	{
		return new String[] { IMarker.PROBLEM };
	}

	protected boolean checkBuildRequirements()
	{
		// Building requires the src folder to exist.
		return getProject().getFolder("src").exists();
	}

	protected IProject[] getRequiredProjects()
	{
		try
		{
			return getProject().getReferencedProjects();
		}
		catch ( CoreException e )
		{
			// If the referenced projects cannot be read, the builder reports no required projects.
			return new IProject[0];
		}
	}
}
