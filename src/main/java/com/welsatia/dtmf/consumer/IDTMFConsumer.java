/*
 * Receives DTMF digits one at a time and runs as a task.
 */
package com.welsatia.dtmf.consumer;

public interface IDTMFConsumer extends Runnable {

    public void sendDTMFDigit(char c);
}
