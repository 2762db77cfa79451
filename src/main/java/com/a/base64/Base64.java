package com.a.base64;

import java.io.UnsupportedEncodingException;

/**
 * Provides Base64 encoding.
 *
 */
public class Base64 {

    private Base64() {
    }

    /**
     * Encodes the specified binary data into a base64-encoded {@code
     * String}.
     *
     * @param input the binary data to encode.
     * @return the base64-encoded data.
     * @throws NullPointerException if {@code input} is {@code null}.
     */
    public static String encode(final byte[] input) {
        try {
            final int inputLength = input.length;
            final Base64Encoder encoder = new Base64Encoder();

            // Each full 3-byte group gives 4 characters. For example, 10 bytes give 3 groups,
            // which is 12 characters.
            int outputLength = (inputLength / 3) * 4;
            if (encoder.padding) {
                if (inputLength % 3 > 0) {
                    // With padding, any remainder takes a whole 4-character group, so 10 bytes
                    // give 16.
                    outputLength += 4;
                }
            } else {
                // Without padding, 1 leftover byte takes 2 characters and 2 leftover bytes take 3,
                // so 10 bytes give 14.
                switch (inputLength % 3) {
                    case 1:
                        outputLength += 2;
                        break;
                    case 2:
                        outputLength += 3;
                        break;
                }
            }
            if (encoder.breakLines && inputLength > 0) {
                // one line break for every 57 input bytes
                int lines = (inputLength - 1) / 57 + 1;
                // The count rounds up, so 58 bytes need two breaks, each one or two characters.
                outputLength += (encoder.useCrlf ? 2 : 1) * lines;
            }
            encoder.output = new byte[outputLength];
            encoder.process(input, inputLength);
            assert encoder.outputPosition == outputLength;

            return new String(encoder.output, "US-ASCII");
        } catch (final UnsupportedEncodingException ex) {
            // Every Java platform must support US-ASCII, so this is not expected.
            throw new AssertionError(ex);
        }
    }
}
