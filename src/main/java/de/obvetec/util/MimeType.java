/*
 * Resolves a file's MIME type through a chain of detectors. It tries mime-util first, then the
 * activation framework's MimetypesFileTypeMap, then the content type that a file: URL connection
 * reports, and finally falls back to UNKNOWN_MIME_TYPE. A missing library is detected by catching
 * NoClassDefFoundError. The static flag useMimeUtils or useActivation is then switched off for the
 * rest of the run, so later calls skip that detector. The methods ending in MimeUtil use only
 * mime-util and throw UnsupportedOperationException once it is off.
 */
package de.obvetec.util;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import javax.activation.MimetypesFileTypeMap;

public class MimeType
{
   private static final ErrorLogger logger = ErrorLogger.getLogger(MimeType.class);

   public static final String UNKNOWN_MIME_TYPE = "application/x-unknown-mime-type";

   private static boolean useMimeUtils = true;
   private static boolean useActivation = true;
   private static MimeUtilWrapper mimeUtil;

   /**
    * Runs once at class load; if the wrapper or its library cannot be loaded, mime-util is
    * disabled before any lookup.
    */
   static
   {
      try
      {
         mimeUtil = new MimeUtilWrapper();
         mimeUtil.registerMagicAndExtensionDetector();
      }
      catch (NoClassDefFoundError e)
      {
         logger.error("mime-util-Library is not installed. Fall back to activation.jar for mime detection.", e);
         useMimeUtils = false;
         mimeUtil = null;
      }
   }

   /**
    * Gives exactly the resolveMimeType result, that is the whole detector chain.
    */
   public static String getMagicMime(File file)
   {
      return resolveMimeType(file);
   }

   public static String resolveMimeType(File file)
   {
      String mimeType = null;
      if (useMimeUtils)
      {
         mimeType = getMimeByMimeUtil(file);
      }
      if (mimeType != null)
      {
         return mimeType;
      }
      else
      {
         return getMimeTypeByActivationOrURL(file);
      }
   }

   /**
    * Never returns null, since UNKNOWN_MIME_TYPE ends the chain.
    */
   public static String getMimeTypeByActivationOrURL(File file)
   {
      String mimeType = null;
      if (useActivation)
      {
         mimeType = getMimeByActivation(file);
      }
      if (mimeType == null)
      {
         mimeType = getMimeFromURL(file);
      }
      if (mimeType != null)
      {
         return mimeType;
      }
      else
      {
         return UNKNOWN_MIME_TYPE;
      }
   }

   /**
    * @return UNKNOWN_MIME_TYPE wenn kein mime type gefunden werden konnte.
    */
   public static String getMimeType(File file)
   {
      // Skips mime-util entirely, unlike resolveMimeType.
      return getMimeTypeByActivationOrURL(file);
   }

   /**
    * @return NULL wenn kein mime type gefunden werden konnte.
    */
   public static String getMimeTypeByMagicMimeUtil(File file)
   {
      assertMimeUtils();
      return mimeUtil.getMimeTypeMagic(file);
   }

   /**
    * @return NULL wenn beim Dateinamen kein mime type gefunden werden konnte.
    */
   public static String getMimeTypeFromFileNameByMimeUtil(String fileName)
   {
      assertMimeUtils();
      return mimeUtil.getMimeTypeFromFileName(fileName);
   }

   /**
    * @return NULL wenn kein mime type gefunden werden konnte.
    */
   public static String getMimeTypeByMimeUtil(File file, String fileName)
   {
      assertMimeUtils();
      return mimeUtil.getMimeType(file, fileName);
   }

   private static void assertMimeUtils()
   {
      if (!useMimeUtils)
      {
         throw new UnsupportedOperationException("The mime-util library is not installed.");
      }
   }

   private static String getMimeFromURL(File file)
   {
      URLConnection uc = null;
      try
      {
         URL url = new URL("file", null, file.getPath());
         uc = url.openConnection();
         String mime = uc.getContentType();
         // URLConnection reports content/unknown when it cannot guess a type; turning that into
         // null lets the caller fall back to UNKNOWN_MIME_TYPE.
         if ("content/unknown".equals(mime))
         {
            mime = null;
         }
         return mime;
      }
      catch (Exception e)
      {
         logger.error(e.getMessage(), e);
      }
      finally
      {
         // An IOException while closing is only logged as a warning and does not change the type
         // already returned.
         if (uc != null)
         {
            try
            {
               uc.getInputStream().close();
            }
            catch (IOException e)
            {
               logger.warn(e.getMessage());
            }
         }
      }
      return null;
   }

   private static String getMimeByActivation(final File file)
   {
      try
      {
         return new MimetypesFileTypeMap().getContentType(file);
      }
      catch (NoClassDefFoundError e)
      {
         logger.error("activation.jar is not installed. Fall back to slow URL methods for mime detection.", e);
         // Stays off from then on, so this error is logged only once and later calls go straight
         // to the URL method.
         useActivation = false;
         return null;
      }
   }

   private static String getMimeByMimeUtil(File file)
   {
      try
      {
         return mimeUtil.getMimeType(file);
      }
      catch (NoClassDefFoundError e)
      {
         logger.error("mime-util.jar is not installed. Fall back to activation.jar for mime detection.", e);
         useMimeUtils = false;
         return null;
      }
   }


}
