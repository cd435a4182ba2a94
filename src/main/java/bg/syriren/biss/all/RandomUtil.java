package bg.syriren.biss.all;

import java.security.SecureRandom;

/**
 * Random numbers for new PINs and PUKs.
 */
public class RandomUtil
{
	private static final SecureRandom RANDOM = new SecureRandom();

	private RandomUtil()
	{
	}

	/**
	 * Both ends are included.
	 */
	public static long randomInRange( long min, long max )
	{
		return RANDOM.nextLong( min, max + 1 );
	}
}
