package pt.torvelio.timeclockings.classes;

public class DCript
{
	private char []	m_szLetters = new char[36];

	//////////////////////////////////////////////////////////////
	// Constructor. Initializes the rotation table.
    public DCript()
    {
		m_szLetters	= "VQ8SL9BPKE3TMICDNJZAXGHOUWF640571Y2R".toCharArray();
    }

	//////////////////////////////////////////////////////////////
	// Function to encrypt a string.
	// @param szEncrypt String to encrypt.
	public String encrypt(String szEncrypt, int nVersion)
	{
		String	szEncripted	= "";
		int		nCheckSum	= getChecksum(szEncrypt);

        String	szEncript	= String.format("%s%02d", szEncrypt, nCheckSum);

		char [] cEncript	= szEncript.toCharArray();
		char [] cEncripted	= szEncripted.toCharArray();

		for(int i = 0; i < cEncript.length; i++)
		{
			if(i == 0)
			{
				szEncripted += rotate(cEncript[i], true, 100 + i, nVersion);
				cEncripted = szEncripted.toCharArray();
			}
			else
			{
				szEncripted += rotate(cEncript[i], true,cEncripted[i - 1], nVersion);
				cEncripted = szEncripted.toCharArray();
			}
		}
		return szEncripted;
	}

	//////////////////////////////////////////////////////////////
	// Function to calculate the two-digit checksum of a string.
	// @param szCdRegisto String to calculate the checksum for.
	private int getChecksum(String szCdRegisto)
	{
		int nCheckSum = 0;

        int []	nKey		= new int[] {2, 7, 1, 8, 2, 8, 1, 8, 2, 8, 4, 5, 9, 4, 5, 2, 3, 5};
        char []	cRegisto	= szCdRegisto.toCharArray();

        for(int i = 0; i < cRegisto.length; i++)
			nCheckSum += cRegisto[i] * nKey[i % 18];

		return nCheckSum % 100;
	}

	//////////////////////////////////////////////////////////////
	// Function to rotate a char in the rotate table.
	// @param chLetter Input char to rotate.
	// @param bCrypt Type of rotate, to encrypt (true) or decrypt (false).
	// @param nAdd Number of jumps.
	private char rotate(char chLetter, boolean bCrypt, int nAdd, int nVersion)
	{
		char []		pszLeters	= m_szLetters;
        String		szLetters	= new String(pszLeters);
		int			nPos		= szLetters.indexOf(chLetter);

		if(nPos != -1)
		{			
			int	nCount		= 0;
			int nRotate		= nPos;
			char chReturn;

			if(bCrypt)
			{
				do
				{
					chReturn = pszLeters[nRotate];
					nCount++;
					nRotate++;
					if(nRotate >= szLetters.length())
						nRotate = 0;
				}
				while(nCount < nAdd);
            }
			else
			{
				do
				{
					chReturn = pszLeters[nRotate];
					nCount++;
					nRotate--;
					if(nRotate < 0)
						nRotate = szLetters.length() - 1;
				}
				while(nCount < nAdd);
			}
			chLetter = chReturn;
		}
		return chLetter;
	}
}
