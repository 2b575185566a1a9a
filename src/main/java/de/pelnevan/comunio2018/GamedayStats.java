package de.pelnevan.comunio2018;

/**
 * One match of a player: goals, cards, substitutions, points and grade.
 */
public class GamedayStats {
	/**
	 * Defaults describe a match with nothing recorded: all counts zero and an empty grade.
	 */
	public int gameday = 0;
	public int fieldGoals = 0;
	public int penalties = 0;
	public int points = 0;
	public int yellow = 0;
	public int ownGoals = 0;
	public int subIn = 0;
	public int subOut = 0;
	public int yellowRed = 0;
	public int red = 0;
	public boolean gradeFinal = false;
	public String grade = "";
}
