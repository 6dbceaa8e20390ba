/*
 * A media category that also holds a public, initially empty list of channel media; both
 * constructors only pass their argument on to MediaCategory.
 */
package fi.lanrovia.hbx.api.hal.datastructures;

import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import java.util.ArrayList;
import java.util.List;

public class ChannelCategory extends MediaCategory
{
    public List channelMediaList = new ArrayList<>();


    public ChannelCategory(ReadableRepresentation readableRepresentation) {

        super(readableRepresentation);

    }

    public ChannelCategory(String name) {

        super(name);

    }

}
