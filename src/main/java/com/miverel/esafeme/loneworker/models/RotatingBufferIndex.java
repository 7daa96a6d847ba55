/*
 * Keeps a wrapping index into a fixed-size ring buffer. It adds bufferSize before taking the
 * modulo, so shifts down to -bufferSize stay non-negative.
 */
package com.miverel.esafeme.loneworker.models;

public class RotatingBufferIndex
{
    private int bufferSize = 2; // init minimum buffer window
    private int currentBufferIndex = 0;

    public RotatingBufferIndex(){}

    /**
     * This does not re-wrap the current index, so set the size before calling setCurrent.
     */
    public void setBufferSize( int _bS ) { bufferSize = _bS; }

    public void setCurrent(int _v) {
        currentBufferIndex = (_v + bufferSize) % bufferSize;
    }

    public int current() { return currentBufferIndex; }

    /**
     * Example with size 51 and current 3: a shift of -5 gives (3 - 5 + 51) % 51 = 49.
     */
    public int shiftedIndex( int _v ) { return (currentBufferIndex + _v + bufferSize) % bufferSize; }

    public int increment() {
        currentBufferIndex = shiftedIndex( 1 );
        return currentBufferIndex;
    }
}
