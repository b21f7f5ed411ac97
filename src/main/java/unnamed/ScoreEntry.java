/*
 * Holds one high-score name and score; toString turns them into the 14-character record that
 * ScoreScreen stores and parses.
 */
package unnamed;

class ScoreEntry {
	String name;
	int score;

	// fixed-width record: 10 bytes name, 4 bytes score, padded with spaces
	public final String toString() {
		byte[] nameBuffer = new byte[10];
		byte[] scoreBuffer = new byte[4];
		String nameString = name.trim();
		String scoreString = Integer.toString(score);
		int j;

		// Longer names and scores over four digits are truncated; each char keeps only its low
		// byte.
		for (j = 0; j < 10 && j < nameString.length(); j++)
			nameBuffer[j] = (byte)nameString.charAt(j);

		for (; j < 10; j++)
			nameBuffer[j] = 32;

		for (j = 0; j < 4 && j < scoreString.length(); j++)
			scoreBuffer[j] = (byte)scoreString.charAt(j);

		for (; j < 4; j++)
			scoreBuffer[j] = 32;

		return new StringBuffer().append(new String(nameBuffer)).append(new String(scoreBuffer)).toString();
	}
}
