package com.calvotor.DerbyOC.resources;

public final class Manifest {
	public static final class permission {
		/**
		 * Prefix stays com.calvotor.DerbyOC, not this package; matches com.calvotor.DerbyOC.Manifest.
		 */
		public static final String C2D_MESSAGE="com.calvotor.DerbyOC.permission.C2D_MESSAGE";
	}
}
