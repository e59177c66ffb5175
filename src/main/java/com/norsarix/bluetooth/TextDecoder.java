package com.norsarix.bluetooth;

/**
 * Collects incoming bytes as chars in a fixed 1024-char buffer. Each byte becomes the char with
 * the same unsigned value. Once length reaches 1024, further bytes are dropped without notice, and
 * this class never resets length.
 */
class TextDecoder {
    private final char[] buffer = new char[1024]; //up to 1024 characters we can hold in this buffer
    int length = 0;

    private void appendFiltered(byte[] bytes){
        appendFilteredRange(bytes, bytes.length);
    }

    private void appendFilteredRange(byte[] bytes, int len){
        int end = Math.min(len, bytes.length);
        // Stops at len, at the array end or at a full buffer, whichever comes first.
        for(int i=0;i<end && length<buffer.length;i++){
            // 0x7F, 0xFF, 0xFD and 0xFC are always dropped. -1 is 0xFF as a signed byte.
            if(bytes[i]==0x7f) continue; //delete remove
            if(bytes[i]==-1) continue;
            if(bytes[i]==(byte)0xfd) continue;
            if(bytes[i]==(byte)0xfc) continue;
            if(bytes[i]<0x20 && (bytes[i]>=0)){//filter out control characters but allow top bit to be for extended chars
                if(bytes[i]!=0x0A && bytes[i]!=0x0D){//allow newlines through
                    continue;
                }
            }
            // Masking with 0xFF undoes sign extension. For example, byte -80 becomes char 0xB0
            // rather than 0xFFB0.
            buffer[length] = (char)(((int)bytes[i]) & 0xFF);
            length++;
        }
    }

    private void appendSymbols(byte[] bytes){
        appendSymbolsRange(bytes, bytes.length);
    }

    /**
     * Like appendFilteredRange, but selected high bytes map to Greek capitals or the degree sign.
     * Among control characters only \r passes, so \n is dropped here.
     */
    private void appendSymbolsRange(byte[] bytes, int len){
        int end = Math.min(len, bytes.length);
        for(int i=0;i<end && length<buffer.length;i++){
            if(bytes[i]==0x7f) continue; //delete remove
            if(bytes[i]==-1) continue;
            if(bytes[i]==(byte)0xfd) continue;
            if(bytes[i]==(byte)0xfc) continue;

            // Negative literals are high bytes, for example -44 is 0xD4. Some letters have two
            // source bytes: -42 and 0x95 both give capital theta.
            if(bytes[i]==-44) {buffer[length] = '\u0393'; length++; continue;}
            if(bytes[i]==-43) {buffer[length] = '\u0394'; length++; continue;}
            if(bytes[i]==-42) {buffer[length] = '\u0398'; length++; continue;} //capital theta
            if(bytes[i]==(byte)0x95) {buffer[length] = '\u0398'; length++; continue;}
            if(bytes[i]==-41) {buffer[length] = '\u039b'; length++; continue;} //capital lambda
            if(bytes[i]==(byte)0x96) {buffer[length] = '\u039b'; length++; continue;}
            if(bytes[i]==-39) {buffer[length] = '\u03a0'; length++; continue;} //capital pi
            if(bytes[i]==(byte)0x9c) {buffer[length] = '\u03a0'; length++; continue;}
            if(bytes[i]==-38) {buffer[length] = '\u03a3'; length++; continue;} //capital sigma
            if(bytes[i]==(byte)0x85) {buffer[length] = '\u03a3'; length++; continue;}
            if(bytes[i]==-36) {buffer[length] = '\u03a6'; length++; continue;} //capital phi
            if(bytes[i]==-35) {buffer[length] = '\u03a8'; length++; continue;} //capital psi
            if(bytes[i]==-34) {buffer[length] = '\u03a9'; length++; continue;} //capital omega
            if(bytes[i]==-99) {buffer[length] = '\u03a9'; length++; continue;}

            if(bytes[i]==-80) {buffer[length] = '\u00B0'; length++; continue;} //degrees sign
            if(bytes[i]==-101) {buffer[length] = '\u0394'; length++; continue;} //delta
            if(bytes[i]<0x20 && (bytes[i]>=0)){//filter out control characters but allow top bit to be for extended chars
                if(bytes[i]!=0x0D){//allow \r newlines through
                    continue;
                }
            }

            buffer[length] = (char)(((int)bytes[i]) & 0xFF);
            length++;
        }
    }

    private void appendFilteredDefault(byte[] bytes){
        appendFilteredRange(bytes, bytes.length);
    }

    /**
     * Copies bytes with no filtering at all.
     */
    private void appendBytesRange(byte[] bytes, int len){
        int end = Math.min(len, bytes.length);
        for(int i=0;i<end && length<buffer.length;i++){
            buffer[length] = (char)(((int)bytes[i]) & 0xFF);
            length++;
        }
    }

    /**
     * Returns the live array, not a copy. Only the first length chars hold data.
     */
    char[] getBuffer(){
        return this.buffer;
    }

    void appendRaw(byte[] bytes){
        appendRawRange(bytes, bytes.length);
    }

    void appendRawRange(byte[] bytes, int len){
        int end = Math.min(len, bytes.length);
        for(int i=0;i<end && length<buffer.length;i++){
            buffer[length] = (char)(((int)bytes[i]) & 0xFF);
            length++;
        }
    }

    /**
     * Chooses a filter by the view mode's position in BluetoothSupport.INSTANCE.viewModeTypes, and
     * any other mode gets the plain filter. viewMode must not be null, since equals is called on it.
     */
    void appendByMode(BluetoothConnector btc, byte[] bytes) {
        if(btc.viewMode.equals(BluetoothSupport.INSTANCE.viewModeTypes[1])){

            appendFiltered(bytes);
        }
        else if(btc.viewMode.equals(BluetoothSupport.INSTANCE.viewModeTypes[2])){

            appendSymbols(bytes);
        }
        else if(btc.viewMode.equals(BluetoothSupport.INSTANCE.viewModeTypes[0])){
            appendFiltered(bytes);
        }
        else if(btc.viewMode.equals(BluetoothSupport.INSTANCE.viewModeTypes[3])) {
            appendBytesRange(bytes, bytes.length);
        }
        else{
            appendFiltered(bytes);
        }
    }

    //range means only the range 0 to len is appended (for if the array is partially full with older values ignored)
    void appendByModeRange(BluetoothConnector btc, byte[] bytes, int len) {
        if(btc.viewMode.equals(BluetoothSupport.INSTANCE.viewModeTypes[1])){

            appendFilteredRange(bytes, len);
        }
        else if(btc.viewMode.equals(BluetoothSupport.INSTANCE.viewModeTypes[2])){

            appendSymbolsRange(bytes, len);
        }
        else if(btc.viewMode.equals(BluetoothSupport.INSTANCE.viewModeTypes[0])){
            appendFilteredRange(bytes, len);
        }
        else if(btc.viewMode.equals(BluetoothSupport.INSTANCE.viewModeTypes[3])) {
            appendBytesRange(bytes, len);
        }
        else{
            appendFilteredRange(bytes, len);
        }

    }

    /**
     * Keeps only bytes 0x20 to 0x7F. Bytes are signed, so any byte with the top bit set is
     * negative and dropped, as are all control characters including newlines.
     */
    void appendPrintable(byte[] bytes, int len){
        int end = Math.min(len, bytes.length);
        for(int i=0;i<end && length<buffer.length;i++){
            if(((int)bytes[i]) >= 0x20) {
                buffer[length] = (char) (((int) bytes[i]) & 0xFF);
                length++;
            }
        }
    }

}
