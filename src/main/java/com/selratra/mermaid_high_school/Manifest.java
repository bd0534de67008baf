/*
 * Declares the app's C2D_MESSAGE permission name as a constant.
 */
package com.selratra.mermaid_high_school;

public final class Manifest
{
	public static final class permission
	{
		public static final java.lang.String C2D_MESSAGE="com.selratra.mermaid_high_school.permission.C2D_MESSAGE";
	}
}
