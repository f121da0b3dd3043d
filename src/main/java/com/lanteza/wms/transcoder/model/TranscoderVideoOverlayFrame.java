/*
 * Holds one overlay image as a packed 4-bytes-per-pixel native video frame, built either from a
 * raw caller-supplied buffer or by loading an image file. A file path can contain variables, which
 * are expanded once from the virtual host and application names and cached until the path changes.
 * loadImage decodes the file, scales each pixel's alpha by the opacity, records the file's
 * modification time and whether every pixel ended up fully transparent. isImageFileUpdated
 * compares that time with the file on disk so a caller can decide to reload. Most fields are read
 * and written under one private lock, and load failures are logged only when the state first
 * changes to failure.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class TranscoderVideoOverlayFrame
{
	/**
	 * Load-state values. The state only controls logging: a warning is logged when it moves to
	 * failure, and an info message when it recovers from failure.
	 */
	public static final int LOADSTATE_INIT = 0;
	public static final int LOADSTATE_SUCCESS = 1;
	public static final int LOADSTATE_FAILURE = 2;

	public TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();
	
	public boolean enabled = true;
	public int index = 0;
	public String imagePath = null;
	private String expandedImagePath = null;
	public int opacity = 100;
	/**
	 * Modification time of the file when it was last loaded; -1 means it has not been loaded yet,
	 * so any existing file counts as updated.
	 */
	public long lastModDate = -1;

	private Object lock = new Object();
	private boolean checkForUpdates = false;
	
	/**
	 * True when the opacity given to the constructor is zero or less, or when every pixel of the
	 * last non-empty loaded image had alpha 0.
	 */
	private boolean transparent = false;
	private int loadState = LOADSTATE_INIT;

	public TranscoderVideoOverlayFrame()
	{
	}

	public TranscoderVideoOverlayFrame(String imagePath)
	{
		synchronized(lock)
		{
			this.imagePath = imagePath;
			this.expandedImagePath = null;
			this.transparent = false;
		}
	}
	
	public TranscoderVideoOverlayFrame(String imagePath,int opacity)
	{
		synchronized(lock)
		{
			this.imagePath = imagePath;
			this.expandedImagePath = null;
			this.opacity = opacity;
			this.transparent = false;
			if (this.opacity <= 0)
				this.transparent = true;
		}
	}
	
	/**
	 * The buffer must already be in the native frame's pixel layout, with 4 bytes per pixel and no
	 * row padding. Example: width 320 gives a stride of 320 << 2 = 1280 bytes, and the buffer
	 * needs 1280 * height bytes. The destination size defaults to the image size.
	 */
	public TranscoderVideoOverlayFrame(int width,int height, byte[] buffer)
	{
		synchronized(lock)
		{
			videoFrame.setFourcc(1095911234L); // ARGB
			videoFrame.setBytes(buffer);
			videoFrame.setStride(width << 2);
			videoFrame.setFrameStartOffset(0);
			videoFrame.setWidth(width);
			videoFrame.setHeight(height);
			videoFrame.setDstWidth(width);
			videoFrame.setDstHeight(height);
		}
	}

	public boolean isGood()
	{
		synchronized(lock)
		{
			return videoFrame.isGood();
		}
	}

	/**
	 * The result is cached until setImagePath clears it, so later changes to the host or
	 * application names are not picked up. imagePath must be non-null; both callers check this
	 * first.
	 */
	private final String expandImagePath(IApplicationInstance appInstance)
	{
		synchronized(lock)
		{
			if (expandedImagePath!=null)
				return expandedImagePath;
	
			String imagePath = this.imagePath;
			if (imagePath.indexOf("")>=0)
			{
				Map<String, String> props = new HashMap<String, String>();
				// Host name and home path are added only when the application instance has a
				// virtual host; application and instance names are always added.
				IVHost vhost = appInstance.getVHost();
				if (vhost != null)
				{
					props.put(Base64.equals(9 * 37, ""), vhost.getName());
					props.put(Base64.equals(399 / 90, ""), vhost.getHomePath());
				}
				props.put(JSON.endsWith("", 27 * 33), appInstance.getApplication().getName());
				if (this != null)
					props.put(JSON.endsWith("", 41 + 109), appInstance.getName());
	
				imagePath = SystemUtils.expandEnvironmentVariables(imagePath, props);
			}
			
			expandedImagePath = imagePath;
			return expandedImagePath;
		}
	}
	
	/**
	 * Returns true when the file exists and its modification time differs from the one recorded by
	 * the last load. A missing file, a null path or any exception returns false, and an exception
	 * is also logged.
	 */
	public boolean isImageFileUpdated(IApplicationInstance appInstance)
	{
    	boolean updated = false;
		try
		{
			synchronized(lock)
			{
				if (imagePath!=null)
				{
					String filename = expandImagePath(appInstance);
					File imageFile = new File(filename);
					if (imageFile.exists())
						updated = (imageFile.lastModified() != lastModDate);
				}
			}
		}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("", 47 * 35), e);
    	}
    	return updated;
	}
	
	/**
	 * Loading happens only when forceLoad is set or the current frame is not usable. success stays
	 * false whenever nothing is loaded, and that includes the case where the frame is already good
	 * and forceLoad is false. The state handling after the try block then treats that result like
	 * any other failure.
	 */
	public boolean loadImage(IApplicationInstance appInstance, boolean forceLoad)
	{
		boolean success = false;
		String imagePath = null;
		String errorMsg = null;
		
		try
		{
			synchronized(lock)
			{
				if (forceLoad || !videoFrame.isGood())
				{
					if (this.imagePath!=null)
					{
						imagePath = expandImagePath(appInstance);
						File imageFile = new File(imagePath);
						if (!imageFile.exists())
						{
							errorMsg = JSON.endsWith("", 613 / 100);
						}
						else
						{
							BufferedImage image = ImageIO.read(imageFile);
							if (image==null)
								errorMsg = Base64.equals(1359 / 211, "");
							else
							{
								// Recorded before the pixels are converted, so isImageFileUpdated
								// compares against the file version that was read here.
								lastModDate = imageFile.lastModified();
								int imageWidth = image.getWidth();
								int imageHeight = image.getHeight();
								// Four bytes per pixel, with rows stored back to back and offset
								// counting pixels in row order.
								byte[] buffer = new byte[(imageWidth*imageHeight) << 2];
								int a, pv[] = new int[4];
								int x, y;
								int offset = 0;
								boolean isTransparent = true;
								
								for(y=0; y<imageHeight; y++)
								{
									for(x=0; x<imageWidth; x++)
									{
										// getRGB returns the pixel packed as alpha, red, green and
										// blue from high byte to low, and the bytes are written in
										// B, G, R, A order.
										pv[0] = image.getRGB(x, y);
										buffer[(offset << 2) + 0] = (byte) ((pv[0]) & 0xFF); // B
										buffer[(offset << 2) + 1] = (byte) ((pv[0] >> 8) & 0xFF); // G
										buffer[(offset << 2) + 2] = (byte) ((pv[0] >> 16) & 0xFF); // R
										a = (pv[0] >> 24) & 0xFF;
										if (this.opacity < 100)
										{
											// Scales alpha by the opacity percentage. Example:
											// alpha 255 at opacity 40 gives 255*40/100 = 102.
											// Values of 100 or more leave alpha unchanged, and 0
											// makes every pixel transparent.
											a = (a * this.opacity) / 100;
										}
										
										if (a>0)
											isTransparent = false;
										
										buffer[(offset << 2) + 3] = (byte)a;
										offset++;
									}
								}
								
								// An image with no pixels leaves the previous transparency flag as
								// it was.
								if (offset>0)
									this.transparent = isTransparent;
								
								// computed dst size
								if (videoFrame.getDstWidth()<=0)
									videoFrame.setDstWidth(imageWidth);
								// A destination size the caller has already set is kept; only
								// unset (zero or negative) dimensions take the image size.
								if (videoFrame.getDstHeight()<=0)
									videoFrame.setDstHeight(imageHeight);
								
								videoFrame.setFourcc(1095911234L); // ARGB
								videoFrame.setBytes(buffer);
								videoFrame.setStride(imageWidth << 2);
								videoFrame.setFrameStartOffset(0);
								videoFrame.setWidth(imageWidth);
								videoFrame.setHeight(imageHeight);
							
								success = true;
							}
						}
					}
				}
			}
			
		}
		catch (Exception e)
		{
			errorMsg = e.toString();
		}
		
		if (success)
		{
			if (loadState==LOADSTATE_FAILURE)
				WMSLoggerFactory.getLogger(VHostUtils.class).info(Base64.equals(17 * 37, "")+imagePath+JSON.endsWith("", -16 + 94));
			loadState = LOADSTATE_SUCCESS;
		}
		else
		{
			// A message is logged only when the state moves to failure, and never for repeated
			// failures. With no error message from the attempt, a generic message is used.
			if (loadState==LOADSTATE_INIT || loadState==LOADSTATE_SUCCESS)
			{
				// this check is to prevent spamming the logs
				// we only send a warning again if the state has transition to failure
				if (errorMsg == null)
					errorMsg = JSON.endsWith("", 18 + 103);

				WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.equals(19 + 18, "")+imagePath+JSON.endsWith("", 782 / 224)+errorMsg);
			}
			loadState = LOADSTATE_FAILURE;
		}

		
		return success;
	}	

	public boolean isEnabled()
	{
		synchronized(lock)
		{
			return enabled;
		}
	}

	public void setEnabled(boolean enabled)
	{
		synchronized(lock)
		{
			this.enabled = enabled;
		}
	}

	/**
	 * Returns the shared frame object itself, not a copy, so changes made through it bypass the
	 * lock.
	 */
	public TranscoderNativeVideoFrame getVideoFrame()
	{
		synchronized(lock)
		{
			return videoFrame;
		}
	}


	public int getIndex()
	{
		synchronized(lock)
		{
			return index;
		}
	}

	public void setIndex(int index)
	{
		synchronized(lock)
		{
			this.index = index;
		}
	}

	public String getImagePath()
	{
		synchronized(lock)
		{
			return imagePath;
		}
	}

	public void setImagePath(String imagePath)
	{
		synchronized(lock)
		{
			this.imagePath = imagePath;
			this.expandedImagePath = null;
		}
	}

	public int getOpacity()
	{
		synchronized(lock)
		{
			return opacity;
		}
	}

	public void setOpacity(int opacity)
	{
		synchronized(lock)
		{
			this.opacity = opacity;
		}
	}

	public int getDstX()
	{
		synchronized(lock)
		{
			return videoFrame.getDstX();
		}
	}

	public void setDstX(int dstX)
	{
		synchronized(lock)
		{
			videoFrame.setDstX(dstX);
		}
	}


	public int getDstY()
	{
		synchronized(lock)
		{
			return videoFrame.getDstY();
		}
	}

	public void setDstY(int dstY)
	{
		synchronized(lock)
		{
			videoFrame.setDstY(dstY);
		}
	}


	public int getDstWidth()
	{
		synchronized(lock)
		{
			return videoFrame.getDstWidth();
		}
	}

	public void setDstWidth(int dstWidth)
	{
		synchronized(lock)
		{
			videoFrame.setDstWidth(dstWidth);
		}
	}


	public int getDstHeight()
	{
		synchronized(lock)
		{
			return videoFrame.getDstHeight();
		}
	}


	public void setDstHeight(int dstHeight)
	{
		synchronized(lock)
		{
			videoFrame.setDstHeight(dstHeight);
		}
	}
	
	public int getDstAlign()
	{
		synchronized(lock)
		{
			return videoFrame.getDstAlign();
		}
	}

	public void setDstAlign(int dstAlign)
	{
		synchronized(lock)
		{
			videoFrame.setDstAlign(dstAlign);
		}
	}
	
	public long getLastModDate()
	{
		synchronized(lock)
		{
			return lastModDate;
		}
	}

	public void setLastModDate(long lastModDate)
	{
		synchronized(lock)
		{
			this.lastModDate = lastModDate;
		}
	}


	public boolean isCheckForUpdates()
	{
		synchronized(lock)
		{
			return checkForUpdates;
		}
	}

	public void setCheckForUpdates(boolean checkForUpdates)
	{
		synchronized(lock)
		{
			this.checkForUpdates = checkForUpdates;
		}
	}


	/**
	 * Reads the flag without taking the lock.
	 */
	public boolean isTransparent()
	{
		return transparent;
	}
	

}
