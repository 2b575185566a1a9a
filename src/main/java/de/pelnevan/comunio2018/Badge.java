/*
 * Holds one badge's name, id and count; ManagerItem draws count copies.
 */
package de.pelnevan.comunio2018;

public class Badge
{
	public String badgeName = null;
	public int badgeId = 0;
	public int amount = 0;
}
