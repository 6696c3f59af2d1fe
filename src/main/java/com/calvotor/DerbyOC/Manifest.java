package com.calvotor.DerbyOC;

public final class Manifest {
	public static final class permission {
		/**
		 * Same string as com.calvotor.DerbyOC.resources.Manifest holds; change both together.
		 */
		public static final String C2D_MESSAGE="com.calvotor.DerbyOC.permission.C2D_MESSAGE";
	}
}
