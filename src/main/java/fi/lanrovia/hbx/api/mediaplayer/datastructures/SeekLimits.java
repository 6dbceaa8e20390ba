/*
 * Mutable seek range; validSeekTarget accepts positions within both bounds inclusive, and
 * mMaxIsEnd tells whether the maximum is the media end.
 */
package fi.lanrovia.hbx.api.mediaplayer.datastructures;

public class SeekLimits
{
    public boolean mMaxIsEnd;
    public int mMaxPos;
    public int mMinPos;

    public SeekLimits(int min, int max, boolean maxIsEnd)
    {
        mMinPos = min;
        mMaxPos = max;
        mMaxIsEnd = maxIsEnd;
    }

    //-------------------------------------------------------------------------

    public boolean validSeekTarget(int seekPos) {
        return (seekPos >= mMinPos) && (seekPos <= mMaxPos);
    }

}
