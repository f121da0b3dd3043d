// Stand-in for org.apache.mina.transport.socket.nio.FastMinaMessage of the patched MINA 1.x the server was built with (mina-core 1.1.7 lacks it): a response body held as a list of buffers, gathered into one buffer for the unpatched transport.
package org.apache.mina.transport.socket.nio;

import org.apache.mina.common.ByteBuffer;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A message made of several buffers of size bytes in all. toByteBuffer() gathers them into one
 * buffer to write, which remembers the message: getExtra(buffer) gives it back (write listeners
 * use it to learn the message size).
 */
public class FastMinaMessage
{
	private final List<ByteBuffer> buffers;
	private final int size;

	public FastMinaMessage(List<ByteBuffer> buffers, int size)
	{
		this.buffers = buffers == null ? new ArrayList<ByteBuffer>() : buffers;
		this.size = size;
	}

	public List<ByteBuffer> getBuffers()
	{
		return buffers;
	}

	public int getSize()
	{
		return size;
	}

	/** the bytes of all buffers (from position to limit of each) in one flipped buffer */
	public ByteBuffer toByteBuffer()
	{
		int total = 0;
		for (ByteBuffer buf : buffers)
			total += buf.remaining();
		// a wrapped (not pooled) buffer, so no other message reuses the buffer object
		byte[] bytes = new byte[total];
		int offset = 0;
		for (ByteBuffer buf : buffers)
		{
			int len = buf.remaining();
			int pos = buf.position();
			buf.get(bytes, offset, len);
			buf.position(pos);
			offset += len;
		}
		ByteBuffer out = ByteBuffer.wrap(bytes);
		setExtra(out, this);
		return out;
	}

	// extras of buffers, by buffer identity, dropped when the buffer is garbage collected

	private static final class Key extends WeakReference<ByteBuffer>
	{
		final int hash;

		Key(ByteBuffer buf, ReferenceQueue<ByteBuffer> queue)
		{
			super(buf, queue);
			this.hash = System.identityHashCode(buf);
		}
	}

	private static final ReferenceQueue<ByteBuffer> queue = new ReferenceQueue<ByteBuffer>();
	private static final Map<Integer, List<Object[]>> extras = new HashMap<Integer, List<Object[]>>();

	private static void expunge()
	{
		Object ref;
		while ((ref = queue.poll()) != null)
		{
			Key key = (Key)ref;
			List<Object[]> bucket = extras.get(key.hash);
			if (bucket == null)
				continue;
			for (int i = bucket.size() - 1; i >= 0; i--)
			{
				if (bucket.get(i)[0] == key)
					bucket.remove(i);
			}
			if (bucket.isEmpty())
				extras.remove(key.hash);
		}
	}

	/** attaches an object to a buffer */
	public static void setExtra(ByteBuffer buf, Object extra)
	{
		synchronized (extras)
		{
			expunge();
			int hash = System.identityHashCode(buf);
			List<Object[]> bucket = extras.get(hash);
			if (bucket == null)
			{
				bucket = new ArrayList<Object[]>(1);
				extras.put(hash, bucket);
			}
			for (Object[] entry : bucket)
			{
				if (((Key)entry[0]).get() == buf)
				{
					entry[1] = extra;
					return;
				}
			}
			bucket.add(new Object[] { new Key(buf, queue), extra });
		}
	}

	/** the object attached to a buffer, or null */
	public static Object getExtra(ByteBuffer buf)
	{
		synchronized (extras)
		{
			expunge();
			List<Object[]> bucket = extras.get(System.identityHashCode(buf));
			if (bucket == null)
				return null;
			for (Object[] entry : bucket)
			{
				if (((Key)entry[0]).get() == buf)
					return entry[1];
			}
			return null;
		}
	}
}
