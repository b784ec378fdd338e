package com.galdafen.eclipse.cci.builder;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;

/**
 * Keeps one build state per project and kind of builder, in memory, from build to build.
 */
public class BuildStateManager
{
	private static final BuildStateManager INSTANCE = new BuildStateManager();

	/**
	 * Guarded by the lock of getBuildState(). Nothing here ever removes an entry.
	 */
	private Map<List<Object>, BuildState> buildStates = new HashMap<List<Object>, BuildState>();

	public static BuildStateManager getInstance()
	{
		return INSTANCE;
	}

	public BuildState getBuildState(CommonIncrementalProjectBuilder builder)
	{
		return getBuildState(builder.getProject(), builder);
	}

	/**
	 * @return the state that a builder of the given builder's kind keeps for the project, made
	 *         with createBuildState() when there is none yet
	 */
	public synchronized BuildState getBuildState(IProject project, CommonIncrementalProjectBuilder builder)
	{
		// Keyed by the builder's class rather than its instance, so a new builder of the same kind
		// finds the same state. List equality compares both elements.
		List<Object> key = Arrays.<Object>asList(project, builder.getClass());
		BuildState buildState = buildStates.get(key);
		if ( buildState == null )
		{
			buildState = builder.createBuildState();
			// Created and stored under the lock, so two builders racing get one state.
			buildStates.put(key, buildState);
		}
		return buildState;
	}
}
