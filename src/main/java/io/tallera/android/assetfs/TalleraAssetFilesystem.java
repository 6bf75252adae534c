package io.tallera.android.assetfs;

import android.content.res.AssetManager;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public final class TalleraAssetFilesystem
{
	public static byte[] TryReadAsset(String assetName)
	{
		try
		{
			// Open the asset for reading in 'streaming' mode; try-with-resources closes the stream
			// even when reading throws.
			try (InputStream inputStream = UnityPlayer.currentActivity.getApplicationContext().getAssets().open(assetName, AssetManager.ACCESS_STREAMING))
			{
				return readAllBytes(inputStream);
			}
		}
		catch (Exception e)
		{
			// Any failure is reported to the caller as a missing asset (null).
		}
		// Null means the asset could not be opened or read, including when there is no current
		// activity.
		return null;
	}

	public static byte[] readAllBytes(InputStream inputStream) throws IOException
	{
		// Stream the file data into a list of byte chunks.
		// Then copy the byte chunks into a single array to avoid holding on to more memory than necessary.

		// Create the result byte chunks
		ArrayList<byte[]> chunks = new ArrayList<>();

		// Initial buffer size for reading data
		int initialBufferSize = 8192;

		// Declare a buffer for reading data from the input stream
		byte[] buffer = new byte[initialBufferSize];
		// A buffer is filled across several reads before it becomes a chunk, so every stored chunk
		// is exactly full.
		int bufferOffset = 0;

		// Read data from the input stream
		int bytesRead;
		int totalSize = 0;
		// Only the last, partly filled buffer holds fewer than buffer.length bytes; bufferOffset
		// is its valid length.
		while ((bytesRead = inputStream.read(buffer, bufferOffset, buffer.length - bufferOffset)) != -1)
		{
			// Anything other than -1 or a positive count could make this loop spin forever
			if (bytesRead <= 0)
				throw new IOException("Unexpected result from InputStream.read: " + bytesRead);

			// Limit the total size to what fits into a single byte array
			if (totalSize > Integer.MAX_VALUE - bytesRead)
				throw new IOException("File is too large (larger than Integer.MAX_VALUE)");

			// Increase the offsets
			totalSize += bytesRead;
			bufferOffset += bytesRead;

			// If the buffer is now full, add it to the chunk list, and make a new buffer to continue reading
			if (bufferOffset == buffer.length)
			{
				// Add the chunk to the array
				chunks.add(buffer);

				// Create a new input buffer with the same length as the old one
				buffer = new byte[initialBufferSize];
				// An empty trailing buffer after an exact multiple of 8192 bytes adds nothing to
				// the result.
				bufferOffset = 0;
			}
		}

		// Combine data from the chunks into a single byte[] object.
		byte[] result = new byte[totalSize];
		int resultOffset = 0;
		// Chunks are copied in read order; total length equals totalSize, so an empty stream
		// yields a zero-length array.
		for (byte[] chunk : chunks)
		{
			// Copy memory from the chunk into the result data array
			System.arraycopy(chunk, 0, result, resultOffset, chunk.length);

			// Increase the offset for the next chunk
			resultOffset += chunk.length;
		}

		// Copy memory from the 'active' buffer to the result data array
		System.arraycopy(buffer, 0, result, resultOffset, bufferOffset);

		// Return the resulting data byte array
		return result;
	}
}
