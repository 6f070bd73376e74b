/*
 * Stand-in for the outside library base.tina.external, which no registry serves: only the members
 * the SDK calls, done with the JDK.
 */
package base.tina.external.io;

public class IoUtil
{
	/**
	 * Two hex digits a byte; an odd last digit makes a byte of its own.
	 */
	public static byte[] hex2bin(String hex)
	{
		byte[] bytes = new byte[(hex.length() + 1) / 2];
		for (int i = 0; i < hex.length(); i += 2)
		{
			int end = Math.min(i + 2, hex.length());
			bytes[i / 2] = (byte) Integer.parseInt(hex.substring(i, end), 16);
		}
		return bytes;
	}
	
	public static String bin2Hex(byte[] bytes)
	{
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes)
		{
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}
}
