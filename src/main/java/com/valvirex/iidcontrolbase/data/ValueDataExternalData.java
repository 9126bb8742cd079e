/*
 * Stores a time series of integer samples in a fixed-size byte buffer. Each record holds a 2-byte
 * little-endian time, a 1-byte flag field and a dataWidth-byte little-endian value, and offset
 * marks the used length. insertValue keeps the records sorted by time and merges samples that
 * would only extend a flat run. markSummarized later runs the owning ValueData's
 * Ramer-Douglas-Peucker routine in several passes and sets one IsSummerized bit per pass on each
 * record it keeps. When simulating logging, values are normalized against this object's own
 * tracked range instead of the ValueData's range.
 */
package com.valvirex.iidcontrolbase.data;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import com.valvirex.iidcontrolbase.model.IIDToolConsts;

public class ValueDataExternalData
{
    private int bufferSize;
    private int dataWidth;
    private ByteBuffer buffer;
    private int offset;
    /**
     * Held weakly, so this buffer does not keep its ValueData alive; markSummarized reads the
     * range and the decimation routine through it.
     */
    private WeakReference<ValueData> value;

    private boolean isSimulatingLogging;
    private int minValue;
    private int maxValue;

    /**
     * These are bits in a record's flag byte. The four summary levels use 1, 2, 4 and 16, leaving
     * 8 for IsNA, so one record can carry several bits at once.
     */
    public static final int IsSummerized1 = 1;
    public static final int IsSummerized2 = 2;
    public static final int IsSummerized3 = 4;
    public static final int IsSummerized4 = 16;
    public static final int IsNA = 8;

    public ValueDataExternalData(int bufferSize, int dataWidth, ValueData value, boolean isSimulatingLogging)
    {
        this.isSimulatingLogging = isSimulatingLogging;
        this.buffer = ByteBuffer.allocate(bufferSize);
        this.offset = 0;
        this.value = new WeakReference<ValueData>(value);
        this.bufferSize = bufferSize;
        // A width of 0 falls back to 4 bytes, which makes each record 7 bytes long.
        this.dataWidth = dataWidth != 0 ? dataWidth : 4;

        if (isSimulatingLogging)
        {
            // Starting at the opposite extremes lets the first real sample set both minValue and
            // maxValue.
            this.minValue = Integer.MAX_VALUE;
            this.maxValue = Integer.MIN_VALUE;
        }
    }

    public ValueDataExternalData(int bufferSize, int dataWidth, ValueData value)
    {
        this.isSimulatingLogging = false;
        this.buffer = ByteBuffer.allocate(bufferSize);
        this.offset = 0;
        this.value = new WeakReference<ValueData>(value);
        this.bufferSize = bufferSize;
        this.dataWidth = dataWidth != 0 ? dataWidth : 4;
    }

    public ByteBuffer getBuffer()
    {
        return buffer;
    }

    public int getOffset()
    {
        return offset;
    }

    public int getMinValue()
    {
        return minValue;
    }

    public void setMinValue(int minValue)
    {
        this.minValue = minValue;
    }

    public int getMaxValue()
    {
        return maxValue;
    }

    public void setMaxValue(int maxValue)
    {
        this.maxValue = maxValue;
    }

    public void reset()
    {
        // Only the used length is cleared; the old bytes stay in the array and are overwritten by
        // later inserts.
        this.offset = 0;
    }

    public void insertValue(int value, int time)
    {
        byte[] buff = buffer.array();

        int val = 0;

        // Keep only the low dataWidth bytes of the value
        for (int i = 0; i < this.dataWidth; i++)
        {
            // Masking to dataWidth bytes gives the same unsigned number that is later read back
            // from the buffer, so comparisons with stored values match; with dataWidth 2, -1
            // becomes 65535.
            val |= ((value >> (8 * i)) & 0xff) << (8 * i);
        }

        int target = this.dataWidth + 3;

        // Starts at the newest record. With an empty buffer it is negative and the scan below does
        // not run.
        int iter1 = this.offset - target;
        if ((this.offset + target) > this.bufferSize) return;

        // If simulating logging and data is real data (value not -123456), we
        // will update minimum and maximum value for the simulated logging values.
        if (this.isSimulatingLogging && value != IIDToolConsts.NA)
        {
            if (val < this.minValue) this.minValue = val;
            if (val > this.maxValue) this.maxValue = val;
            // A zero-width range is widened by one each way, so the range that markSummarized
            // divides by is never zero.
            if (this.minValue == this.maxValue)
            {
                this.minValue -= 1;
                this.maxValue += 1;
            }
        }

        // Time and value of the last record not later than the given time
        int time0 = IIDToolConsts.NA;
        int val0 = IIDToolConsts.NA;

        // Values of the first two records later than the given time
        int val1 = IIDToolConsts.NA;
        int val2 = IIDToolConsts.NA;

        // Value of the record before the one at time0
        int prevVal = IIDToolConsts.NA;

        boolean hasBeenPrevTime = false;

        // Walks backward over the records. Records later than time are skipped while the two
        // nearest ones are remembered, and the walk stops at the first record not later than time.
        // If every record is later, iter1 ends at -target and the new record goes at position 0.
        while (iter1 >= 0)
        {
            int now = (buff[iter1] & 0xff) | ((buff[iter1 + 1] & 0xff) << 8);

            if (now > time)
            {
                hasBeenPrevTime = true;

                int tempVal = 0;
                for (int i = 0; i < this.dataWidth; i++)
                {
                    tempVal |= (buff[iter1 + 3 + i] & 0xff) << (8 * i);
                }
                val2 = val1;
                val1 = tempVal;

                iter1 -= target;
                continue;
            }

            time0 = now;

            int tempVal = 0;
            for (int i = 0; i < this.dataWidth; i++)
            {
                tempVal |= (buff[iter1 + 3 + i] & 0xff) << (8 * i);
            }
            val0 = tempVal;

            if (iter1 >= target)
            {
                tempVal = 0;
                for (int i = 0; i < this.dataWidth; i++)
                {
                    tempVal |= (buff[iter1 - target + 3 + i] & 0xff) << (8 * i);
                }
                prevVal = tempVal;
            }

            break;
        }

        int iter2 = iter1 + target;

        // A sample whose time is already stored is ignored, so the first value for a time wins.
        if (time0 == time) return;

        boolean needMove = false;

        if (hasBeenPrevTime)
        {
            // When the record found at time0 and the next later record both already hold this
            // value, the sample adds nothing.
            if (val0 == val1 && val0 == val) return;
            // If the two following records share this value, the first of them is moved back to
            // the new time instead of adding a record; for example, records (20, 5) and (30, 5)
            // with a new (15, 5) turn 20 into 15.
            if (val == val1 && val1 == val2)
            {
                // Override the last one
                byte timeByte = (byte) ((time & 0xff) <= 0x7F ? (time & 0xff) : (time & 0xff) - 0xFF - 1);
                buff[iter2] = timeByte;
                timeByte = (byte) (((time >> 8) & 0xff) <= 0x7F ? ((time >> 8) & 0xff) : ((time >> 8) & 0xff) - 0xFF - 1);
                buff[iter2 + 1] = timeByte;
                return;
            }
            needMove = true;
        }

        // If the record at time0 and the one before it already hold this value, the record at
        // time0 is moved forward to the new time, so a flat run keeps only its two end points.
        if (iter1 >= target && val == prevVal && val0 == prevVal)
        {
            // Override the lastone
            iter2 -= target;

            byte timeByte = (byte) ((time & 0xff) <= 0x7F ? (time & 0xff) : (time & 0xff) - 0xFF - 1);
            buff[iter2] = timeByte;
            timeByte = (byte) (((time >> 8) & 0xff) <= 0x7F ? ((time >> 8) & 0xff) : ((time >> 8) & 0xff) - 0xFF - 1);
            buff[iter2 + 1] = timeByte;
            return;
        }

        if (needMove)
        {
            // Shifts every record from the insertion point one slot right. It copies from the end
            // so that no record is overwritten before it moves; the room check above guarantees
            // the space.
            for (int iter = this.offset + target - 1; iter >= iter2 + target; iter--)
            {
                buff[iter] = buff[iter - target];
            }
        }

        // Write byte array on buff
        // Time [Byte (2 bytes)]
        byte timeByte = (byte) ((time & 0xff) <= 0x7F ? (time & 0xff) : (time & 0xff) - 0xFF - 1);
        buff[iter2] = timeByte;
        timeByte = (byte) (((time >> 8) & 0xff) <= 0x7F ? ((time >> 8) & 0xff) : ((time >> 8) & 0xff) - 0xFF - 1);
        buff[iter2 + 1] = timeByte;

        // Flag (1 byte)
        buff[iter2 + 2] = value == IIDToolConsts.NA ? (byte) IsNA : (byte) 0x00;

        // Value [Byte (n bytes)]
        for (int i = 0; i < this.dataWidth; i++)
        {
            int d = (value >> (8 * i)) & 0xff;
            buff[iter2 + 3 + i] = (byte) (d <= 0x7F ? d : d - 0xFF - 1);
        }

        this.offset += target;
    }

    public void markSummarized()
    {
        // Flags the records kept by successive Ramer-Douglas-Peucker decimations

        byte[] buff = buffer.array();
        // With no records there is nothing to mark. Past this point the owning ValueData must
        // still be reachable.
        if (this.offset == 0) return;
        int minimumValue = this.value.get().getMinValue();
        int maximumValue = this.value.get().getMaxValue();

        if (this.isSimulatingLogging)
        {
            minimumValue = this.minValue;
            maximumValue = this.maxValue;
        }

        int target = this.dataWidth + 3;
        // Each record takes three floats: its index, its time and its normalized value. The two
        // arrays swap roles as input and output on each pass.
        FloatBuffer points = FloatBuffer.allocate(this.offset * 3 / target);
        FloatBuffer points2 = FloatBuffer.allocate(this.offset * 3 / target);
        int k = 0;

        float lastValue = 0;

        for (int i = 0; i < this.offset; i += target)
        {
            float time = (float) ((buff[i] & 0xff) | ((buff[i + 1] & 0xff) << 8));
            float value;

            // An NA record reuses the previous normalized value, or 0 if no real value came before
            // it.
            if ((buff[i + 2] & ValueDataExternalData.IsNA) != 0)
            {
                // Not Available data
                value = lastValue;
            }
            else
            {
                int val = 0;
                for (int c = 0; c < this.dataWidth; c++)
                {
                    val |= ((buff[i + 3 + c] & 0xff) << (c * 8));
                }

                // Maps the value onto 0 to 100 across the range; for example, with a range of 0 to
                // 200, a value of 50 becomes 25.
                value = (val - minimumValue) * 100.0f / (maximumValue - minimumValue);
                lastValue = value;
            }

            points.array()[k] = i / target;
            points.array()[k + 1] = time;
            points.array()[k + 2] = value;
            k += 3;
        }

        if (k == 24) k = 24;

        // Each pass returns how many points it kept. The kept records get the next summary bit,
        // and their time coordinate is divided by 120, then 3, then 6 before the following pass
        // runs on that kept set.
        int pointLength = this.value.get().ramerDouglasPeucker(points.array(), k / 3, 0, 1, points2.array(), 0);

        for (int i = 0; i < pointLength; i++)
        {
            // The first float of each kept point is the record index, so index * target addresses
            // that record's flag byte.
            int index = (int) points2.array()[i * 3]; // this is the value number
            // in the list
            points2.array()[i * 3 + 1] /= 120.0f;
            buff[index * target + 2] |= IsSummerized1;
        }

        int val = pointLength == 4 ? 4 : pointLength;

        pointLength = this.value.get().ramerDouglasPeucker(points2.array(), val,
                0, 1, points.array(), 0);

        for (int i = 0; i < pointLength; i++)
        {
            int index = (int) points.array()[i * 3]; // this is the value number
            // in the list
            points.array()[i * 3 + 1] /= 3.0f;
            buff[index * target + 2] |= IsSummerized2;
        }

        pointLength = this.value.get().ramerDouglasPeucker(points.array(), pointLength, 0, 2, points2.array(), 0);

        for (int i = 0; i < pointLength; i++)
        {
            int index = (int) points2.array()[i * 3]; // this is the value number
            // in the list
            points2.array()[i * 3 + 1] /= 6.0f;
            buff[index * target + 2] |= IsSummerized3;
        }

        pointLength = this.value.get().ramerDouglasPeucker(points2.array(), pointLength, 0, 5, points.array(), 0);

        for (int i = 0; i < pointLength; i++)
        {
            int index = (int) points.array()[i * 3];
            buff[index * target + 2] |= IsSummerized4;
        }
    }
}
