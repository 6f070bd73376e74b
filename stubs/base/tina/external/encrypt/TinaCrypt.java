/*
 * Stand-in for the outside library base.tina.external, which no registry serves: only the members
 * the SDK calls, done with the JDK.
 */
package base.tina.external.encrypt;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class TinaCrypt
{
	public byte[] sha256(byte[] input)
	{
		try
		{
			return MessageDigest.getInstance("SHA-256").digest(input);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
