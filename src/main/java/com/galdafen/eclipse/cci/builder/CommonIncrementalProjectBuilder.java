/*
 * Abstract Eclipse project builder that keeps per-project build state from BuildStateManager:
 * sources, their derived outputs, dependencies between source locations and changed interfaces.
 * build(int, Map, IProgressMonitor) checks the subclass's requirements and then either cleans and
 * rescans every source container, or reads the resource delta and required projects' changed
 * interfaces to find the sources to redo. It then removes stale markers and outputs for those
 * sources and hands the state to the subclass's build(BuildState). Subclasses classify resources
 * with the flag constants through acceptSourceResource, and static helpers add or remove a builder
 * in a project's build spec.
 */
package com.galdafen.eclipse.cci.builder;

import com.galdafen.eclipse.cci.MonitorUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IResourceProxy;
import org.eclipse.core.resources.IResourceProxyVisitor;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;

public abstract class CommonIncrementalProjectBuilder extends IncrementalProjectBuilder
{
	/**
	 * Bit flags returned by acceptSourceResource; SOURCE and INTERFACE only take effect together
	 * with ACCEPT, so ACCEPT|SOURCE (3) marks a source, while DECLAIN (0) skips a resource and, in
	 * both scans, its whole subtree.
	 */
	public static final int DECLAIN = 0;
	public static final int ACCEPT = 1;
	public static final int SOURCE = 1 << 1;
	public static final int INTERFACE = 1 << 2;
	
	/**
	 * Hook for subclasses to supply their own BuildState type; the default is a plain BuildState.
	 */
	protected BuildState createBuildState()
	{
		return new BuildState();
	}
	
	public BuildState getBuildState() throws CoreException
	{
		return BuildStateManager.getInstance().getBuildState(this);
	}
	
	/**
	 * Subclass have to provide an array of string containing the ids of markers 
	 * created by this builder
	 * 
	 * @return ids of the markers deleted on clean and when a source is rebuilt
	 */
	protected abstract String[] getMarkerIds();
	
	/**
	 * A null or inaccessible resource is ignored silently; otherwise each id is deleted on the
	 * resource and all its descendants, so markerIds must be non-null here.
	 */
	public static void deleteMarkers(IResource resource, String[] markerIds) throws CoreException
	{
		if ( resource == null || !resource.isAccessible() )
			return;
		for ( int i = 0 ; i < markerIds.length ; i++ )			
			resource.deleteMarkers(markerIds[i], false, IResource.DEPTH_INFINITE);			
	}
	
	/**
	 * Only deletes the outputs; the recorded source and derived lists stay in the state, which
	 * clean clears afterwards.
	 */
	private void deleteAllDerivedResources() throws CoreException
	{
		BuildState buildState = getBuildState();
		IResource[] sources = buildState.getSources();
		for ( int i = 0 ; i < sources.length ; i++ )
		{
			deleteDerivedResources(sources[i]);
		}		
	}
	
	/**
	 * Deletes each accessible output of one source, then prunes folders emptied by that deletion
	 * up to the target container recorded for the source's container. Example: with target bin and
	 * output bin/a/b/X.out, deleting X.out removes b, then a if it is empty, and stops at bin. If
	 * no source container is recorded, no folders are pruned.
	 */
	private void deleteDerivedResources(IResource source) throws CoreException
	{
		BuildState buildState = getBuildState();
		IResource[] derivedResources = buildState.getDerivedResources(source);
		if ( derivedResources == null || derivedResources.length == 0 )
			return;
		IContainer derivedResourceContainer = null;
		IContainer sourceContainer = buildState.getSourceContainer(source);
		if ( sourceContainer != null )
			derivedResourceContainer = buildState.getTargetContainer(sourceContainer);		
		
		for ( int i = 0 ; i < derivedResources.length ;  i++ )
		{
			IResource derivedResource = derivedResources[i];
			if ( derivedResource.isAccessible() )
			{
				IContainer container = derivedResource.getParent();
				derivedResource.delete(true, null);
				if ( derivedResourceContainer != null )
				{
					// remove parent folders left empty, up to the target container
					while ( container.members().length == 0 && !container.equals(derivedResourceContainer) )
					{
						IContainer forDelete = container;
						container = container.getParent();
						forDelete.delete(true, null);												
					}					
				}
			}			
		}
	}
	
	/**
	 * Order matters: deleteAllDerivedResources reads the recorded derived resources, so
	 * clearResourcesInfo must come after it. A cancel is swallowed, and the monitor is finished in
	 * every case.
	 */
	protected void clean(IProgressMonitor monitor) throws CoreException
	{
		try
		{
			IProject project = getProject();
			if ( project == null || !project.isAccessible() )
				return;
			BuildState buildState = getBuildState();
			buildState.clearChangedSourcesInfo();
			buildState.discardChangedInterfacesInfo();
			buildState.discardDependenciesInfo();
			deleteMarkers(project, getMarkerIds());
			deleteAllDerivedResources();		
			buildState.clearResourcesInfo();
		}
		catch ( OperationCanceledException oce )
		{
			// a cancelled clean just stops
		}
		finally
		{
			MonitorUtils.done(monitor);
		}		
	}
			
	
	/**
	 * By default the project is both source and target; overrides must return the same pairs on
	 * each call, because isFullBuildRequired compares them with the pairs recorded by the last
	 * full scan.
	 */
	protected SourceAndTargetContainer[] getSourceAndTargetContainers() throws CoreException
	{
		IProject project = getProject();
		return new SourceAndTargetContainer[] {
				new SourceAndTargetContainer(project, project)
		};
	}
	
	/**
	 * Returns a combination of the flag constants for one resource; it is called for proxies in
	 * full scans and for ResourceProxy wrappers in delta scans.
	 */
	protected abstract int acceptSourceResource(SourceAndTargetContainer sourceAndTargetContainer, IResourceProxy proxy);
	
	/**
	 * Records each container pair, then walks the source container; every resource flagged as a
	 * source is registered and also marked as needing a build. A resource without ACCEPT returns
	 * false, so its children are not visited.
	 */
	protected void fullBuildPrepare(final BuildState buildState) throws CoreException
	{		
		SourceAndTargetContainer[] sourceAndTargetContainers = getSourceAndTargetContainers();		
		for ( int i = 0 ; i < sourceAndTargetContainers.length ; i++ )
		{
			final SourceAndTargetContainer sourceAndTargetContainer = sourceAndTargetContainers[i];
			final IContainer sourceContainer = sourceAndTargetContainer.getSourceContainer();
			IContainer targetContainer = sourceAndTargetContainer.getTargetContainer();
			
			buildState.addSourceAndTargetContainer(sourceContainer, targetContainer);
			
			sourceAndTargetContainer.getSourceContainer().accept(new IResourceProxyVisitor()
			{				
				public boolean visit(IResourceProxy proxy) throws CoreException
				{
					int acceptCode = acceptSourceResource(sourceAndTargetContainer, proxy);
					if ( (acceptCode & ACCEPT) != 0 )
					{
						if ( (acceptCode & SOURCE) != 0 )
						{
							IResource source = proxy.requestResource();
							buildState.addBuildRequiredSource(source);
							buildState.addSource(source, sourceContainer);							
						}
						return true;
					}
					return false;
				}
			}, IResource.NONE);
		}		
	}
	
	/**
	 * Drops everything known about a deleted source: dependency records and error records keyed by
	 * its location, its outputs on disk, their record, and finally the source record itself.
	 */
	private void sourceDeleted(IResource source) throws CoreException
	{
		BuildState buildState = getBuildState();
		IPath deletedSourceLocation = source.getLocation();
		buildState.removeDependencies(deletedSourceLocation);
		buildState.removeSourceWithDependencyErrors(deletedSourceLocation);
		deleteDerivedResources(source);
		buildState.removeDerivedResources(source);
		buildState.removeSource(source);
	}
	
	/**
	 * Like sourceDeleted, but the source stays recorded and its markers are removed, so the
	 * subclass rebuilds it from a clean slate.
	 */
	private void sourceRequiresBuild(IResource source) throws CoreException
	{
		BuildState buildState = getBuildState();
		deleteMarkers(source, getMarkerIds());
		IPath buildRequiredSourceLocation = source.getLocation();
		buildState.removeDependencies(buildRequiredSourceLocation);
		buildState.removeSourceWithDependencyErrors(buildRequiredSourceLocation);
		deleteDerivedResources(source);
		buildState.removeDerivedResources(source);				
	}
	
	/**
	 * Set during incrementalBuildPrepare when a source is added, changed or removed, or a required
	 * project reports changed interfaces; only then are deleted sources' dependants and sources
	 * with dependency errors queued.
	 */
	boolean deltaIsNonEmpty = false;
	
	
	/**
	 * Maps each location to recorded sources and queues those neither deleted nor already queued.
	 * The returned set holds only newly queued sources, which is what lets
	 * transitivelyCloseBuildRequiredSources terminate; the local set also stops two locations that
	 * resolve to one file from queuing it twice.
	 */
	private Set<IResource> addBuildRequiredSources(BuildState buildState, IPath[] locations) throws CoreException
	{
		Set<IResource> deletedSources = new HashSet<IResource>(Arrays.asList(buildState.getDeletedSources()));
		Set<IResource> buildRequiredSources = new HashSet<IResource>(Arrays.asList(buildState.getBuildRequiredSources()));
		Set<IResource> addedSources = new HashSet<IResource>();		
		for ( int k = 0 ; k < locations.length ; k++ )
		{
			IResource[] resources = findResourcesForLocation(locations[k]);
			for ( int m = 0 ; m < resources.length ; m++ )
			{
				IResource resource = resources[m];
				if ( !deletedSources.contains(resource) && buildRequiredSources.add(resource) )
				{
					buildState.addBuildRequiredSource(resource);
					addedSources.add(resource);
				}
			}		
		}		
		return addedSources;
	}
	
	/**
	 * Rebuilds the changed-source and changed-interface info from scratch, then collects work from
	 * three places: this project's delta, the changed interfaces of required projects, and, if
	 * anything changed, the dependants of deleted sources and sources with dependency errors.
	 */
	protected void incrementalBuildPrepare(final BuildState buildState) throws CoreException
	{		
		buildState.clearChangedSourcesInfo();
		buildState.discardChangedInterfacesInfo();
		buildState.initChangedInterfacesInfo();
		deltaIsNonEmpty = false;
		
		// build only reaches this path after isFullBuildRequired returned false, which already
		// ensured the delta is not null.
		IResourceDelta delta = getDelta(getProject());		
		
		SourceAndTargetContainer[] sourceAndTargetContainers = getSourceAndTargetContainers();
		for ( int i = 0 ; i < sourceAndTargetContainers.length ; i++ )
		{
			final SourceAndTargetContainer sourceAndTargetContainer = sourceAndTargetContainers[i];
			final IContainer sourceContainer = sourceAndTargetContainer.getSourceContainer();
			IResourceDelta containerDelta = delta.findMember(sourceContainer.getProjectRelativePath());
			if ( containerDelta != null && containerDelta.getKind() != IResourceDelta.NO_CHANGE )
			{				
				containerDelta.accept(new IResourceDeltaVisitor()
				{

					public boolean visit(IResourceDelta delta) throws CoreException
					{
						IResource resource = delta.getResource();
						// Wrapping the delta's resource lets the same acceptSourceResource decide
						// for full and incremental scans.
						IResourceProxy resourceProxy = new ResourceProxy(resource);
						int acceptCode = acceptSourceResource(sourceAndTargetContainer, resourceProxy);
						if ( (acceptCode & ACCEPT) != 0 )
						{
							switch (delta.getKind())
							{
							// An added source is registered with its source container before being
							// queued like a changed one.
							case IResourceDelta.ADDED:
								if ( (acceptCode & SOURCE) != 0 )
								{
									deltaIsNonEmpty = true;
									buildState.addSource(resource, sourceContainer);
								}
								// an added source is also handled as changed
							case IResourceDelta.CHANGED:
								if ( (acceptCode & SOURCE) != 0 )
								{
									deltaIsNonEmpty = true;
									buildState.addBuildRequiredSource(resource);
								}
								
								if ( (acceptCode & INTERFACE) != 0 )
									buildState.addChangedInterface(resource);
								
								break;
								
							case IResourceDelta.REMOVED:
								if ( (acceptCode & SOURCE) != 0 )
								{
									deltaIsNonEmpty = true;
									buildState.addDeletedSource(resource);
								}
								
								if ( (acceptCode & INTERFACE ) != 0 )
									buildState.addChangedInterface(resource);
								
								// A removed resource loses any dependency-error record whatever
								// its flags, so it is never requeued through
								// getSourcesWithDependencyErrors.
								buildState.removeSourceWithDependencyErrors(resource.getLocation());
								break;
								
							default:
								break;
							}
							return true;
						}
						
						// Returning false stops the delta walk from descending into a resource
						// that was not accepted.
						return false;
					}					
				});
			}
		}

		IProject[] reqProjects = getRequiredProjects();
		for ( int i = 0 ; i < reqProjects.length ; i++ )
		{
			IProject reqProject = reqProjects[i];
			// Interfaces changed in a required project are looked up by location in this project's
			// dependency records to find local dependants.
			BuildState reqProjectBuildState = BuildStateManager.getInstance().getBuildState(reqProject, this);
			IResource[] changedInterfaces = reqProjectBuildState.getChangedInterfaces();
			if ( changedInterfaces.length != 0 )
			{
				deltaIsNonEmpty = true;
				for ( int j = 0 ; j < changedInterfaces.length ; j++ )
				{
					IResource changedInterface = changedInterfaces[j];
					IPath[] dependantsLocations = buildState.getDependants(changedInterface.getLocation());					
					addBuildRequiredSources(buildState, dependantsLocations);
				}
			}			
		}
		
		if ( deltaIsNonEmpty )
		{
			IResource[] deletedSources = buildState.getDeletedSources();
			for ( int i = 0 ; i < deletedSources.length ; i++ )
			{
				IResource deletedSource = deletedSources[i];
				IPath[] dependantsLocations = buildState.getDependants(deletedSource.getLocation());
				addBuildRequiredSources(buildState, dependantsLocations);
			}
			
			IPath[] sourcesWithDependencyErrorsLocations = buildState.getSourcesWithDependencyErrors();
			addBuildRequiredSources(buildState, sourcesWithDependencyErrorsLocations);
		}
		
		// Queued sources pull in their own dependants, so the queue is widened to its transitive
		// closure before outputs are removed.
		transitivelyCloseBuildRequiredSources();
	}
	
	/**
	 * Worklist closure over the dependants. Example: A is queued, B depends on A and C on B; the
	 * first round handles A and adds B, the next adds C, the next adds nothing and the loop ends.
	 * Sources already queued are never returned again, so cycles cannot loop forever.
	 */
	protected void transitivelyCloseBuildRequiredSources() throws CoreException
	{
		BuildState buildState = getBuildState();
		
		Set<IResource> pendingSources = new HashSet<IResource>(Arrays.asList(buildState.getBuildRequiredSources()));
		while (!pendingSources.isEmpty())
		{
			// A snapshot is iterated because pendingSources grows while the round runs.
			IResource[] currentResources = pendingSources.toArray(new IResource[pendingSources.size()]);
			for ( int i = 0 ; i < currentResources.length ; i++ )
			{
				IResource currentResource = currentResources[i];
				pendingSources.remove(currentResource);
				IPath[] dependantPaths = buildState.getDependants(currentResource.getLocation());
				pendingSources.addAll(addBuildRequiredSources(buildState, dependantPaths));
			}
		}		
	}
	
	/**
	 * A file system location can map to several workspace files, for example through linked
	 * resources; only those recorded as sources are kept, and the set removes duplicates.
	 */
	public IResource[] findResourcesForLocation(IPath location) throws CoreException
	{
		Collection<IFile> result = new HashSet<IFile>();
		BuildState buildState = getBuildState();
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		
		IFile[] files = root.findFilesForLocation(location);
		for (int i = 0; i < files.length; i++) {
			IFile file = files[i];
			if ( buildState.hasSource(file) )
				result.add(file);
		}
		
		return result.toArray(new IResource[result.size()]);		
	}
	
	/**
	 * Extension point for clients to check some build requirements
	 * that must be satisfied to successfully build the project
	 * 
	 * @return true if project can be successfully build, false otherwise
	 */
	protected abstract boolean checkBuildRequirements() throws CoreException;
	
	/**
	 * A full build is needed when there is no dependency info, no delta, a different number of
	 * container pairs or a changed target for any source container, any removal inside a target
	 * container, or a required project without changed-interface info.
	 */
	protected boolean isFullBuildRequired(BuildState buildState) throws CoreException
	{
		if ( !buildState.hasDependenciesInfo() )
			return true;
		
		IResourceDelta delta = getDelta(getProject());
		if ( delta == null )
			return true;
		
		SourceAndTargetContainer[] sourceAndTargetContainers = getSourceAndTargetContainers();
		
		if ( buildState.getSourceContainers().length != sourceAndTargetContainers.length )
			return true;
		
		for ( int i = 0 ; i < sourceAndTargetContainers.length ; i++ )
		{
			SourceAndTargetContainer sourceAndTargetContainer = sourceAndTargetContainers[i];
			IContainer sourceContainer = sourceAndTargetContainer.getSourceContainer();
			IContainer targetContainer = sourceAndTargetContainer.getTargetContainer();
			IContainer recordedTargetContainer = buildState.getTargetContainer(sourceContainer);
			if ( !targetContainer.equals(recordedTargetContainer) )
				return true;
			
			IResourceDelta targetContainerDelta = delta.findMember(targetContainer.getProjectRelativePath());
			
			if ( targetContainerDelta != null )
			{
				try
				{
					// any removal inside the target container forces a full build
					targetContainerDelta.accept(new IResourceDeltaVisitor()
					{

						public boolean visit(IResourceDelta delta) throws CoreException
						{
							if ( IResourceDelta.REMOVED == delta.getKind() )
								throw new CoreException(Status.CANCEL_STATUS);
							return true;
						}
						
					});					
				}
				catch ( CoreException ce )
				{					
					return true;
				}
			}
		}
		
		IProject[] reqProjects = getRequiredProjects();
		for ( int i = 0 ; i < reqProjects.length ; i++ )
		{
			IProject reqProject = reqProjects[i];
			BuildState reqProjectBuildState = BuildStateManager.getInstance().getBuildState(reqProject, this);
			// A required project that holds no changed-interface info forces a full build here.
			if ( !reqProjectBuildState.hasChangedInterfacesInfo() )
				return true;
		}
				
		return false;
	}
		
	protected abstract void build(BuildState buildState) throws CoreException;
	
	/**
	 * Get all required projects as IProject
	 * 
	 * @return the required projects
	 */
	protected abstract IProject[] getRequiredProjects();

	/**
	 * Returns the required projects on every path that builds or fails requirements, so the
	 * platform keeps supplying their deltas to this builder.
	 */
	protected IProject[] build(int kind, Map args, IProgressMonitor monitor) throws CoreException
	{
		try
		{
			IProject currentProject = getProject();
			if ( currentProject == null || !currentProject.isAccessible() )
				return new IProject[0];
			
			BuildState buildState = getBuildState();
			// When requirements fail, markers are removed and forgetLastBuiltState is called, so
			// the next run gets no delta and isFullBuildRequired chooses a full build.
			if ( !checkBuildRequirements() )
			{												
				IResource[] members = currentProject.members();
				for ( int i = 0 ; i < members.length ; i++ )
					deleteMarkers(members[i], getMarkerIds());
				
				forgetLastBuiltState();				
				buildState.clearChangedSourcesInfo();
				buildState.discardChangedInterfacesInfo();
				buildState.discardDependenciesInfo();
				
				return getRequiredProjects();
			}
			
			// A full build first cleans everything, then rescans so every source is queued again.
			if ( kind == FULL_BUILD || isFullBuildRequired(buildState) ) 
			{
				clean(null);
				fullBuildPrepare(buildState);
			}
			else
			{
				incrementalBuildPrepare(buildState);
				
				// Sources queued for build lose their markers and outputs before deleted sources
				// are dropped; both steps must finish before the subclass builds.
				IResource[] buildRequiredSources = buildState.getBuildRequiredSources();
				for ( int i = 0 ; i < buildRequiredSources.length ; i++ )
					sourceRequiresBuild(buildRequiredSources[i]);
				
				IResource[] deletedSources = buildState.getDeletedSources();
				for ( int i = 0 ; i < deletedSources.length ; i++ )
					sourceDeleted(deletedSources[i]);
			}	
			
			build(buildState);
			
			return getRequiredProjects();
		}
		catch ( OperationCanceledException oce )
		{
			forgetLastBuiltState();
			
			BuildState buildState = getBuildState();
			buildState.clearChangedSourcesInfo();
			buildState.discardChangedInterfacesInfo();
			buildState.discardDependenciesInfo();
			
			return new IProject[0];
		}
		finally
		{
			MonitorUtils.done(monitor);
		}
	}	
	
	/**
	 * Appends a command for builderId unless an equal command is already in the build spec; the
	 * project description is only written back when it changed.
	 */
	public static void addToProject(IProject project, String builderId) throws CoreException
	{
		IProjectDescription desc = project.getDescription();
		List commands = new ArrayList(Arrays.asList(desc.getBuildSpec()));
		ICommand command = desc.newCommand();
		command.setBuilderName(builderId);
		if ( !commands.contains(command) )
		{
			commands.add(command);
			desc.setBuildSpec((ICommand[])commands.toArray(new ICommand[commands.size()]));
			project.setDescription(desc, null);
		}
	}
	
	/**
	 * Removes every command whose builder name matches, rewrites the description even if none
	 * matched, and then deletes the given markers across the project.
	 */
	public static void removeFromProject(IProject project, String builderId, 
			String[] markerIds) throws CoreException
	{
		IProjectDescription desc = project.getDescription();
		List commands = new ArrayList(Arrays.asList(desc.getBuildSpec()));
		Iterator i = commands.iterator();
		while ( i.hasNext() )
		{
			ICommand command = (ICommand) i.next();
			if ( command.getBuilderName().equals(builderId) )
				i.remove();
		}
		
		desc.setBuildSpec((ICommand[])commands.toArray(new ICommand[commands.size()]));
		project.setDescription(desc, null);
		deleteMarkers(project, markerIds);
	}	
	
	/**
	 * Adapts a plain IResource to IResourceProxy so delta visits can reuse acceptSourceResource;
	 * every call is forwarded to the wrapped resource.
	 */
	private static class ResourceProxy implements IResourceProxy
	{
		private IResource resource;
		
		public ResourceProxy(IResource resource)
		{
			this.resource = resource;
		}

		public long getModificationStamp()
		{
			return resource.getModificationStamp();
		}

		public boolean isAccessible()
		{
			return resource.isAccessible();
		}

		public boolean isDerived()
		{
			return resource.isDerived();
		}

		public boolean isLinked()
		{
			return resource.isLinked();
		}

		public boolean isPhantom()
		{
			return resource.isPhantom();
		}

		public boolean isTeamPrivateMember()
		{
			return resource.isTeamPrivateMember();
		}

		public String getName()
		{
			return resource.getName();
		}

		public Object getSessionProperty(QualifiedName key)
		{
			try
			{
				return resource.getSessionProperty(key);
			} catch (CoreException e)
			{
				// A failing property lookup is reported as no property rather than an exception.
				return null;
			}
		}

		public int getType()
		{
			return resource.getType();
		}

		public IPath requestFullPath()
		{
			return resource.getFullPath();
		}

		public IResource requestResource()
		{
			return resource;
		}

		// looked up reflectively since IResource.isHidden is not present in every platform version
		public boolean isHidden()
		{
			Class<IResource> clazz = IResource.class;
			try
			{
				Method meth = clazz.getMethod("isHidden", new Class[] {});
				return (Boolean) meth.invoke(resource, new Object[] {});
			} catch (Exception e)
			{
				// Any reflective failure, including a missing method, is reported as not hidden.
				return false;
			}
		}
	}	
	
	/**
	 * Pairs a folder that is scanned for sources with the folder where its outputs go. The target
	 * container also bounds empty-folder pruning and is watched for removals that force a full
	 * build.
	 */
	public static class SourceAndTargetContainer
	{
		private IContainer sourceContainer;
		private IContainer targetContainer;
		
		public SourceAndTargetContainer(IContainer sourceContainer, IContainer targetContainer)
		{
			this.sourceContainer = sourceContainer;
			this.targetContainer = targetContainer;
		}
		
		public IContainer getSourceContainer()
		{
			return sourceContainer;
		}
		
		public IContainer getTargetContainer()
		{
			return targetContainer;
		}
	}
}
