/**
 * Score entry for table.
 */
final class ScoreEntry
{
	/**
	 * Read and written directly by HighScoreTable. save stores name with writeUTF and score as an
	 * int.
	 */
	public String name;
	public int score;


	/**
	 * No-args constructor, for object idiom.
	 */
	public ScoreEntry()
	{
		name = "";
		score = 0;
	}


	/**
	 * Create new object and initialize the values.
	 *
	 * @param n Name of the player.
	 * @param s Score of the player.
	 */
	public ScoreEntry(String n, int s)
	{
		name = n;
		score = s;
	}
}
