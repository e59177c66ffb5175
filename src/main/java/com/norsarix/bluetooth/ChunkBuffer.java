/*
 * Queues characters from appended strings and hands them back, oldest first, in pieces of at most
 * chunkSize characters. append adds to the tail and nextChunk removes from the head; clear empties
 * the queue.
 */
package com.norsarix.bluetooth;

import java.util.LinkedList;
import java.util.Queue;

class ChunkBuffer {
    private final Queue<Character> chars = new LinkedList<>();

    private final int chunkSize;

    ChunkBuffer(int chunkSize){this.chunkSize=chunkSize;}

    private String drainAll(){
        int nr = chars.size();
        StringBuilder result = new StringBuilder();
        for(int i=0;i<nr;i++) {
            result.append(chars.remove());
        }
        return result.toString();
    }

    private String drain(int nr){
        StringBuilder result = new StringBuilder();
        for(int i=0;i<nr;i++) {
            result.append(chars.remove());
        }
        return result.toString();
    }

    void clear(){
        chars.clear();
    }

    public String nextChunk(){
        // When the queue holds chunkSize characters or fewer, it is drained whole, so an empty
        // queue yields "". For example, with chunkSize 20 and 45 queued characters, calls return
        // 20, then 20, then 5 characters.
        if(this.chars.size()<=this.chunkSize){
            return this.drainAll();
        }else {
            return this.drain(chunkSize);
        }
    }


    public void append(String value) {
        // A null value adds nothing and leaves the queue as it was.
        if(value==null) return;
        for(int i=0;i<value.length();i++) {
            this.chars.add(value.charAt(i));
        }
    }
}
