package org.bytedeco.media;

import org.bytedeco.javacv.Frame;

/**
 * Base class for converting between a {@link Frame} and another frame type.
 * 
 * @param <F> the other frame type
 */
abstract public class FrameConverter<F> {

    /** 
     * The frame used as a medium for the conversion.
     */
    protected Frame frame;
}
