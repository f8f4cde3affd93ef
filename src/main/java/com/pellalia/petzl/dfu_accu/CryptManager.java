/*
 * XORs each value with one of four key bytes in turn. The key position carries on between Crypt
 * calls until Reset, so running Crypt again from the same position gives back the input.
 */
package com.pellalia.petzl.dfu_accu;

public class CryptManager {
    public byte[] key;
    public int current_key_index;

    public CryptManager() {
        this.key = new byte[]{0x00, 0x00, 0x00, 0x00};
        this.current_key_index = 0;
    }

    public void Reset() {
        this.current_key_index = 0;
    }

    public void Crypt(long[] data, long[] encrypted_data, int len) {
        for (int i = 0; i < len; i++) {
            int charData = (int) data[i];
            // The index keeps growing, and modulo 4 picks the key byte; for example, index 6 uses
            // key[2].
            int charKey = this.key[(this.current_key_index) % 4];
            int output = charData ^ charKey;
            if (output == 0) {
                encrypted_data[i] = 0;
            } else {
                encrypted_data[i] = output;
            }
            this.current_key_index++;
        }
    }
}
