package com.valnorel.filedyneavrdemo;

/**
 * Parses a number written in binary, octal, decimal or hex. The value is kept in lResult, and
 * Format records which base was found.
 */
public class HEXBIN
{
    public HEXBIN()
    {

    }

    private enum FORMAT
    {
        BIN, DEC, OCT, HEX, INVALID
    }

    private FORMAT Format;

    private long lResult;

    public FORMAT getFormat()
    {
        return Format;
    }

    public long getLong()
    {
        return lResult;
    }
    public byte getByte()
    {
        // Keeps only the low 8 bits, e.g. 0x1234 gives 0x34.
        return (byte) (lResult & 0xFF);
    }
    /**
     * Keeps only the low 16 bits, e.g. 0x12345 gives 0x2345, not the full int.
     */
    public int getInt() { return (int) (lResult & 0xFFFF);}

    /**
     * Convert a binary, octal, decimal or hexadecimal string to a number
     * @param input         e.g. 0b101 101b 017 17o 0x1f $1f 1fh
     * @return              true if converted, false on an invalid character or no digits
     */
    public boolean ConvertString(String input)
    {
        // Lower-casing lets markers match in any case, e.g. "0X1F", and leaves only 'a'..'f' to
        // check as letter digits.
        input = input.toLowerCase();

        int Base = 10;

        int nStart = 0;
        int nEnd = input.length();

        Format = FORMAT.DEC;

        // Markers are only looked for with two or more characters, so a lone "0" is read as
        // decimal zero.
        if(nEnd >= 2)
        {
            if (input.startsWith("0b"))
            // Binary number format  0b011101100
            {
                Base = 2;
                nStart = 2;
                Format = FORMAT.BIN;
            }
            else if (input.startsWith("0x"))
            // Hexadecimal number format 0x2B4A
            {
                Base = 16;
                nStart = 2;
                Format = FORMAT.HEX;
            }
            else if (input.startsWith("$"))
            // Hexadecimal number format $2B4A
            {
                Base = 16;
                nStart = 1;
                Format = FORMAT.HEX;
            }
            else if (input.startsWith("0"))
            // Octal number format 01342
            {
                // Any other leading zero means octal, e.g. "017" = 15. It is tested last so that
                // "0b" and "0x" win.
                Base = 8;
                nStart = 1;
                Format = FORMAT.OCT;
            }

            // The suffix is tested after the prefix and overrides it, e.g. "0101b" is binary, not
            // octal. Hex is excluded so "0x1b" and "$ab" keep the b as a digit.
            if (input.endsWith("b") && Format != FORMAT.HEX)
            // Binary number format 011b, a trailing b of a hex number is a digit
            {
                Base = 2;
                nEnd -= 1;
                Format = FORMAT.BIN;
            }
            else if (input.endsWith("o"))
            // Octal number format 01342o
            {
                Base = 8;
                nEnd -= 1;
                Format = FORMAT.OCT;
            }
            else if (input.endsWith("h"))
            // Hexadecimal number format 2B4Ah
            {
                Base = 16;
                nEnd -= 1;
                Format = FORMAT.HEX;
            }
        }

        // A bare marker such as "0x" or "0b", or an empty string, leaves no digits.
        if (nEnd <= nStart)
        {
            Format = FORMAT.INVALID;
            return false;
        }

        String sT = input.substring(nStart, nEnd);

        int nLen = nEnd - nStart;

        byte[] Numbers = sT.getBytes();

        // First pass maps '0'-'9' and 'a'-'f' to 0..15 and rejects any other byte.
        int i = 0;
        // Convert to number
        for (i = 0; i < nLen; i++)
        {
            if ((Numbers[i] >= '0') && (Numbers[i] <= '9'))
                Numbers[i] -= '0';
            else if ((Numbers[i] >= 'a') && (Numbers[i] <= 'f'))
                Numbers[i] = (byte) (Numbers[i] - 'a' + 10);
            else
            {
                Format = FORMAT.INVALID;
                return false;
            }
        }

        // Combine to number
        long lResult = 0;
        i = 0;
        // Second pass rejects digits not below Base, e.g. '9' in octal. It builds the value, e.g.
        // hex "1f" = 1*16 + 15 = 31.
        do
        {
            if ((Numbers[i] < Base) & (Numbers[i] >= 0))
                lResult = lResult * Base + Numbers[i];
            else
            {
                Format = FORMAT.INVALID;
                return false;
            }
        }
        while (++i < nLen);

        // The field is written only on success, so a failed parse keeps the previous value.
        this.lResult = lResult;
        return true;
    }
}
