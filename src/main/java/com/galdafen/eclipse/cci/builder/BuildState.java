package com.galdafen.eclipse.cci.builder;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;

/**
 * The state one builder keeps for one project between builds: the sources and their containers,
 * the derived resources of each source, the sources changed in the build at hand, the changed
 * interfaces and the dependencies between sources, by file-system location.
 */
public class BuildState
{
	/**
	 * Insertion-ordered, so getSources() lists the sources in the order they were added.
	 */
	private Map<IResource, IContainer> sources = new LinkedHashMap<IResource, IContainer>();
	private Map<IContainer, IContainer> targetContainers = new LinkedHashMap<IContainer, IContainer>();
	/**
	 * Each source's set keeps insertion order, but the sources themselves are in no set order.
	 */
	private Map<IResource, Set<IResource>> derivedResources = new HashMap<IResource, Set<IResource>>();
	private Set<IResource> buildRequiredSources = new LinkedHashSet<IResource>();
	private Set<IResource> deletedSources = new LinkedHashSet<IResource>();
	// null while there is no changed-interface info
	private Set<IResource> changedInterfaces;
	// source location -> the locations it depends on; null while there is no dependency info
	private Map<IPath, Set<IPath>> dependencies;
	/**
	 * Keyed by location like the dependencies, and cleared along with them.
	 */
	private Set<IPath> sourcesWithDependencyErrors = new LinkedHashSet<IPath>();

	public void addSource(IResource source, IContainer sourceContainer)
	{
		sources.put(source, sourceContainer);
	}

	public void removeSource(IResource source)
	{
		sources.remove(source);
	}

	public boolean hasSource(IResource resource)
	{
		return sources.containsKey(resource);
	}

	public IResource[] getSources()
	{
		// A new array on every call, so callers may change the state while going through it.
		return sources.keySet().toArray(new IResource[0]);
	}

	public IContainer getSourceContainer(IResource source)
	{
		return sources.get(source);
	}

	public void addSourceAndTargetContainer(IContainer sourceContainer, IContainer targetContainer)
	{
		targetContainers.put(sourceContainer, targetContainer);
	}

	public IContainer[] getSourceContainers()
	{
		return targetContainers.keySet().toArray(new IContainer[0]);
	}

	public IContainer getTargetContainer(IContainer sourceContainer)
	{
		return targetContainers.get(sourceContainer);
	}

	/**
	 * Records a resource that the build made from the source; it is deleted when the source is
	 * rebuilt or removed, and on clean.
	 */
	public void addDerivedResource(IResource source, IResource derivedResource)
	{
		Set<IResource> derived = derivedResources.get(source);
		if ( derived == null )
		{
			derived = new LinkedHashSet<IResource>();
			derivedResources.put(source, derived);
		}
		derived.add(derivedResource);
	}

	public IResource[] getDerivedResources(IResource source)
	{
		Set<IResource> derived = derivedResources.get(source);
		// An unknown source gives an empty array, never null.
		return derived == null ? new IResource[0] : derived.toArray(new IResource[0]);
	}

	public void removeDerivedResources(IResource source)
	{
		derivedResources.remove(source);
	}

	/**
	 * Leaves the changed sources, changed interfaces and dependencies as they are.
	 */
	public void clearResourcesInfo()
	{
		sources.clear();
		targetContainers.clear();
		derivedResources.clear();
	}

	/**
	 * @return the sources that the build at hand must build
	 */
	public IResource[] getBuildRequiredSources()
	{
		return buildRequiredSources.toArray(new IResource[0]);
	}

	public void addBuildRequiredSource(IResource source)
	{
		buildRequiredSources.add(source);
	}

	public IResource[] getDeletedSources()
	{
		return deletedSources.toArray(new IResource[0]);
	}

	public void addDeletedSource(IResource source)
	{
		deletedSources.add(source);
	}

	public void clearChangedSourcesInfo()
	{
		buildRequiredSources.clear();
		deletedSources.clear();
	}

	/**
	 * Starts an empty set and replaces any earlier one. Until this is called,
	 * addChangedInterface() records nothing.
	 */
	public void initChangedInterfacesInfo()
	{
		changedInterfaces = new LinkedHashSet<IResource>();
	}

	public void discardChangedInterfacesInfo()
	{
		changedInterfaces = null;
	}

	public boolean hasChangedInterfacesInfo()
	{
		return changedInterfaces != null;
	}

	public void addChangedInterface(IResource resource)
	{
		// While there is no info, the call is silently dropped, so callers need not check first.
		if ( changedInterfaces != null )
			changedInterfaces.add(resource);
	}

	public IResource[] getChangedInterfaces()
	{
		return changedInterfaces == null ? new IResource[0] : changedInterfaces.toArray(new IResource[0]);
	}

	/**
	 * Records what a built source depends on, also when it depends on nothing.
	 */
	public void addDependencies(IPath sourceLocation, IPath[] dependencyLocations)
	{
		if ( dependencies == null )
			dependencies = new HashMap<IPath, Set<IPath>>();
		// Replaces whatever the source had before, and duplicates collapse. An empty array still
		// creates the map, so hasDependenciesInfo() turns true.
		dependencies.put(sourceLocation, new LinkedHashSet<IPath>(Arrays.asList(dependencyLocations)));
	}

	public void removeDependencies(IPath sourceLocation)
	{
		if ( dependencies != null )
			dependencies.remove(sourceLocation);
	}

	/**
	 * @return the locations of the sources that depend on the given location
	 */
	public IPath[] getDependants(IPath location)
	{
		Set<IPath> dependants = new LinkedHashSet<IPath>();
		if ( dependencies != null )
		{
			// A linear scan over every source. The result follows HashMap order, and a source
			// listing itself is its own dependant.
			for ( Iterator<Map.Entry<IPath, Set<IPath>>> i = dependencies.entrySet().iterator() ; i.hasNext() ; )
			{
				Map.Entry<IPath, Set<IPath>> entry = i.next();
				if ( entry.getValue().contains(location) )
					dependants.add(entry.getKey());
			}
		}
		return dependants.toArray(new IPath[0]);
	}

	public boolean hasDependenciesInfo()
	{
		return dependencies != null;
	}

	public void discardDependenciesInfo()
	{
		// The errors are location-keyed like the dependencies, so the two are dropped together.
		dependencies = null;
		sourcesWithDependencyErrors.clear();
	}

	/**
	 * Records a source that uses something that is not there; it is rebuilt when anything changes.
	 */
	public void addSourceWithDependencyErrors(IPath sourceLocation)
	{
		sourcesWithDependencyErrors.add(sourceLocation);
	}

	public void removeSourceWithDependencyErrors(IPath sourceLocation)
	{
		sourcesWithDependencyErrors.remove(sourceLocation);
	}

	public IPath[] getSourcesWithDependencyErrors()
	{
		return sourcesWithDependencyErrors.toArray(new IPath[0]);
	}
}
