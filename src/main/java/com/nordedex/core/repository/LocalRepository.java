/*
 * Static holder for the local and remote repositories, plus a nesting depth counter. The getters
 * throw until setRepositories has stored non-null values.
 */
package com.nordedex.core.repository;

public final class LocalRepository {

	private static Repository defaultRepository;
	private static Repository localRepository;
	private static int depth;

	public static Repository getDefaultRepository() {
		if (defaultRepository == null) throw new IllegalArgumentException("The default repository has not yet been set");
		return defaultRepository;
	}
	
	public static Repository getLocalRepository() {
		if (localRepository == null) throw new IllegalArgumentException("The default repository has not yet been set");
		return localRepository;
	}
	
	public static void setRepositories(Repository local, Repository remote)
	{
		localRepository = local;
		defaultRepository = remote;
	}
	
	public static void adjustDepth(boolean into) {
		// The depth rises on entry and falls on exit, and isNested is true while it is above 0.
		depth = (into ? depth + 1 : depth - 1);
	}
	
	public static boolean isNested()
	{
		if(depth > 0) return true;
		else return false;
	}
}
