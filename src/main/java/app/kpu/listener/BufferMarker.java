package app.kpu.listener;

/**
 * Marker interface for policy buffers.
 */
public interface BufferMarker {
}
