/*
 * Smooths three-axis accelerometer samples with a 51-tap finite impulse response filter whose
 * coefficient table is picked by a cutoff value. The constructor chooses the table and sizes a
 * rotating index. Each setNewSamples call stores the raw X, Y and Z in three parallel ring buffers
 * at that index, takes the weighted sum of the last 51 entries for each axis, and then advances
 * the index. State carries over between calls, so samples must reach a single instance in time
 * order.
 */
package com.miverel.esafeme.loneworker.models;

public class AccLowPassFilter
{
    /**
     * Number of taps; every coefficient table, each axis buffer and the ring index use this
     * length.
     */
    public static final int FILTER_DEEP = 51;

    private double coefficients[];
    /**
     * The buffers start at zero, so the first 50 outputs mix real samples with these zeros until
     * the window fills.
     */
    private double accXBuf[] = new double[FILTER_DEEP];
    private double accYBuf[] = new double[FILTER_DEEP];
    private double accZBuf[] = new double[FILTER_DEEP];

    /**
     * One index serves all three axis buffers, which keeps the X, Y and Z histories aligned slot
     * for slot.
     */
    private RotatingBufferIndex sampleIndex = new RotatingBufferIndex();

    /**
     * Creating the low pass filter with a cutoff frequency
     * @param _cutoff
     */
    public AccLowPassFilter( double _cutoff )
    {
        // Check input cutoff and set coefficients from static table
        coefficients = setLpCoef( _cutoff );

        // Set buffer size with coefficient number ( = FILTER_DEEP = 51)
        sampleIndex.setBufferSize(FILTER_DEEP);

        // Set buffer to zero
        sampleIndex.setCurrent(0);
    }

    /**
     * Set new sample and renders filtered values
     * @param _ain raw sample
     * @param _aout filtered sample
     */
    public void setNewSamples( AccSample _ain, AccSample _aout )
    {
        // The new sample overwrites the current slot, which holds the sample from 51 calls ago,
        // the oldest one in the window.
        accXBuf[sampleIndex.current()] = _ain.getX();
        accYBuf[sampleIndex.current()] = _ain.getY();
        accZBuf[sampleIndex.current()] = _ain.getZ();

        // The totals are float while the products are double, so each += narrows the running total
        // to float after every addition.
        float accSumX = 0;
        float accSumY = 0;
        float accSumZ = 0;

        for ( int i = 0; i < FILTER_DEEP; i++ )
        {
            // Offset -i walks back from the newest sample, so coefficients[0] weights the newest
            // and coefficients[50] the oldest. For example, with current 3 and i = 5 the slot is
            // (3 - 5 + 51) % 51 = 49. Each table reads the same forwards and backwards, so this
            // pairing order does not change the sums.
            int idx = sampleIndex.shiftedIndex( i * -1 );
            accSumX += coefficients[i] * accXBuf[idx];
            accSumY += coefficients[i] * accYBuf[idx];
            accSumZ += coefficients[i] * accZBuf[idx];
        }

        // The index advances only after the sum, so the next call writes into the slot that now
        // holds the oldest sample.
        sampleIndex.increment();

        // The output reuses the raw sample's timestamp unchanged, even though a symmetric 51-tap
        // window is centred on the sample 25 steps back.
        _aout.setTimestamp( _ain.getTimestamp() );
        _aout.setX( accSumX );
        _aout.setY( accSumY );
        _aout.setZ( accSumZ );
    }

    /**
     * Extract coefficient from cutoff
     * @param _cutoff filter cutoff - enumerate {0.001, 0.2, 0.5, 0.9}
     * @return coefficients used for filtering
     */
    private double[] setLpCoef( double _cutoff )
    {
        // Stays zero-length unless the cutoff matches one of the tables below.
        double coefficients[] = new double[0];

        // The cutoff is compared with == on doubles, so only these exact literals select a table.
        // A computed value that differs in the last bit, or any other number, leaves the
        // zero-length array.
        if ( _cutoff == 0.001 )
        {
            // Each table holds 51 values, peaks at index 25 and mirrors around it.
            coefficients = new double[]{
                    0.0029542, 0.0030882, 0.0034879, 0.0041471,
                    0.0050554, 0.0061984, 0.0075581, 0.0091132,
                    0.010839,  0.0127083, 0.0146917, 0.0167579,
                    0.0188743, 0.0210075, 0.0231239, 0.0251901,
                    0.0271735, 0.0290428, 0.0307686, 0.0323237,
                    0.0336834, 0.0348265, 0.0357348, 0.036394,
                    0.0367937, 0.0369276, 0.0367937, 0.036394,
                    0.0357348, 0.0348265, 0.0336834, 0.0323237,
                    0.0307686, 0.0290428, 0.0271735, 0.0251901,
                    0.0231239, 0.0210075, 0.0188743, 0.0167579,
                    0.0146917, 0.0127083, 0.010839,  0.0091132,
                    0.0075581, 0.0061984, 0.0050554, 0.0041471,
                    0.0034879, 0.0030882, 0.0029542};
        }
        else if ( _cutoff == 0.2 )
        {
            coefficients = new double[]{
                     7.7744e-05,  0.00071325,  0.0012635,   0.0015021,
                     0.0011049,  -0.00016326, -0.0021661,  -0.0042044,
                    -0.0051144,  -0.0037357,   0.00038724,  0.0063983,
                     0.012012,    0.01413,     0.010122,   -0.00066428,
                    -0.015831,   -0.029911,   -0.035682,   -0.026532,
                     0.00088852,  0.044744,    0.097698,    0.14851,
                     0.18518,     0.19854,     0.18518,     0.14851,
                     0.097698,    0.044744,    0.00088852, -0.026532,
                    -0.035682,   -0.029911,   -0.015831,   -0.00066428,
                     0.010122,    0.01413,     0.012012,    0.0063983,
                     0.00038724, -0.0037357,  -0.0051144,  -0.0042044,
                    -0.0021661,  -0.00016326,  0.0011049,   0.0015021,
                     0.0012635,   0.00071325,  7.7744e-05};
        }
        else if ( _cutoff == 0.5 )
        {
            coefficients = new double[]{
                     0.0010157,  -8.1593e-05, -0.0013038,   0.00010957,
                     0.0020703,  -0.00016377, -0.003422,    0.00024078,
                     0.0054859,  -0.00033577, -0.0084291,   0.00044277,
                     0.012497,   -0.00055505, -0.018097,    0.00066556,
                     0.025996,   -0.00076735, -0.037849,    0.00085404,
                     0.058012,   -0.00092016, -0.10258,     0.00096158,
                     0.31687,     0.49857,     0.31687,     0.00096158,
                    -0.10258,    -0.00092016,  0.058012,    0.00085404,
                    -0.037849,   -0.00076735,  0.025996,    0.00066556,
                    -0.018097,   -0.00055505,  0.012497,    0.00044277,
                    -0.0084291,  -0.00033577,  0.0054859,   0.00024078,
                    -0.003422,   -0.00016377,  0.0020703,   0.00010957,
                    -0.0013038,  -8.1593e-05,  0.0010157};
        }
        else if ( _cutoff == 0.9 )
        {
            coefficients = new double[]{
                     0.0010137,  -0.0010752,   0.0011071,  -0.0010398,
                     0.00076565, -0.00016348, -0.0008666,   0.002363,
                    -0.0042659,   0.0063911,  -0.0084227,   0.0099282,
                    -0.010397,    0.0093019,  -0.0061706,   0.00066523,
                     0.0073479,  -0.017748,    0.030136,   -0.043848,
                     0.058003,   -0.071584,    0.083535,   -0.092882,
                     0.098834,    0.89814,     0.098834,   -0.092882,
                     0.083535,   -0.071584,    0.058003,   -0.043848,
                     0.030136,   -0.017748,    0.0073479,   0.00066523,
                    -0.0061706,   0.0093019,  -0.010397,    0.0099282,
                    -0.0084227,   0.0063911,  -0.0042659,   0.002363,
                    -0.0008666,  -0.00016348,  0.00076565, -0.0010398,
                     0.0011071,  -0.0010752,   0.0010137};
        }

        // The constructor keeps this array as the filter's coefficients for the life of the
        // object; no other method replaces it.
        return coefficients;
    }
}
