/*
 * Splits a set of data sources into 1 MiB chunks and hands them out one at a time, in one global
 * order, to any number of calling threads. The constructor counts the chunks of each source and
 * their total. Each get claims the next global index atomically, maps it to a source and a byte
 * offset, reads that range into a new buffer and wraps the result in a ViewFactory. Once every
 * chunk has been handed out, get returns null.
 */
package unnamed;

import com.android.apksig.util.DataSource;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

public final class ChunkSupplier implements Supplier {
	public final DataSource[] dataSources;
	public final int[] chunkCounts;
	public final int totalChunks;
	public final AtomicInteger nextChunk;

	public ChunkSupplier(DataSource[] dataSources) {
		super();
		this.dataSources = dataSources;
		chunkCounts = new int[dataSources.length];
		int tempTotal = 0;

		for (int i = 0; i < dataSources.length; ++i) {
			// This is ceiling division. A 2,500,000-byte source gives (2,500,000 + 1,048,575) /
			// 1,048,576 = 3 chunks, and an empty source gives 0.
			long numChunks = (dataSources[i].size() + 1048575L) / (long) 1048576;
			if (numChunks > (long) Integer.MAX_VALUE) {
				throw new RuntimeException(String.format("Number of chunks in dataSource[%d] is greater than max int.",
						Integer.valueOf(i)));
			}
			chunkCounts[i] = (int) numChunks;
			tempTotal += (int) numChunks;
		}

		totalChunks = tempTotal;
		nextChunk = new AtomicInteger(0);
	}

	@Override
	public final ViewFactory get() {
		// getAndIncrement lets threads call get concurrently without two of them receiving the
		// same index. Indices past the total keep rising but are rejected by the range check.
		int chunkIndex = nextChunk.getAndIncrement();
		if (0 <= chunkIndex && chunkIndex < totalChunks) {
			long chunkIndexOffset = chunkIndex;
			int dataSourceIndex = 0;
			while (dataSourceIndex < dataSources.length) {
				// Whole sources are skipped until the index falls inside one. With counts {3, 2},
				// index 4 passes source 0 (4 - 3 = 1) and lands in source 1 at local chunk 1.
				// Sources with zero chunks are passed over.
				if (chunkIndexOffset >= chunkCounts[dataSourceIndex]) {
					chunkIndexOffset -= (long) chunkCounts[dataSourceIndex];
					++dataSourceIndex;
				}
				else break;
			}

			long size = dataSources[dataSourceIndex].size();
			long offset = chunkIndexOffset * (long) 1048576;
			long remaining = size - offset;
			long chunkSize = 1048576;
			// The last chunk of a source is shorter. For 2,500,000 bytes, chunk 2 starts at
			// 2,097,152 and reads 402,848 bytes.
			int bytesToRead = (int) Math.min(remaining, chunkSize);
			ByteBuffer buffer = ByteBuffer.allocate(bytesToRead);

			try {
				dataSources[dataSourceIndex].copyTo(offset, bytesToRead, buffer);
			} catch (IOException ex) {
				throw new IllegalStateException("Failed to read chunk", ex);
			}

			((Buffer) buffer).rewind();
			// The chunk carries its global index and its real length, and the buffer was rewound
			// so it is read from position 0.
			return new ViewFactory(chunkIndex, bytesToRead, buffer);
		}
		return null;
	}
}
