/*
 * Wraps mime-util with three detectors held in static fields, which all instances share.
 * magicMimeUtil uses only the magic-bytes detector. mimeUtil has no detectors until
 * registerMagicAndExtensionDetector adds the magic and extension ones. A standalone extension
 * detector handles bare file names. Every lookup reduces the detector's result collection to one
 * string, or null, through getTypeOrNull.
 */
package de.obvetec.util;

import eu.medsea.mimeutil.MimeUtil2;
import eu.medsea.mimeutil.detector.ExtensionMimeDetector;
import eu.medsea.mimeutil.detector.MagicMimeMimeDetector;
import eu.medsea.mimeutil.detector.MimeDetector;

import java.io.File;
import java.util.Collection;

public class MimeUtilWrapper
{
   private static final MimeUtil2 mimeUtil;
   private static final MimeUtil2 magicMimeUtil = new MimeUtil2();
   private static final ExtensionMimeDetector extensionMimeDetector;

   static
   {
      magicMimeUtil.registerMimeDetector(MagicMimeMimeDetector.class.getName());

      mimeUtil = new MimeUtil2();
      extensionMimeDetector = new ExtensionMimeDetector();
   }

   <C extends MimeDetector> void registerMimeDetector(Class<C> detectorClass)
   {
      mimeUtil.registerMimeDetector(detectorClass.getName());
   }

   /**
    * Registers on the shared static mimeUtil, so a call from any instance affects all of them;
    * MimeType calls it once, in its static block.
    */
   void registerMagicAndExtensionDetector()
   {
      registerMimeDetector(MagicMimeMimeDetector.class);
      registerMimeDetector(ExtensionMimeDetector.class);
   }

   /**
    * @return NULL wenn kein mime type gefunden werden konnte.
    */
   String getMimeTypeMagic(File file)
   {
      Collection types = magicMimeUtil.getMimeTypes(file);
      return getTypeOrNull(types);
   }

   /**
    * @return NULL wenn kein mime type gefunden werden konnte.
    */
   String getMimeTypeFromFileName(String fileName)
   {
      Collection types = extensionMimeDetector.getMimeTypesFileName(fileName);
      return getTypeOrNull(types);
   }

   /**
    * @return NULL wenn kein mime type gefunden werden konnte.
    */
   String getMimeType(File file, String fileName)
   {
      // Merges the magic and extension results and drops mime-util's unknown type, so a match from
      // either detector is returned.
      Collection types = magicMimeUtil.getMimeTypes(file);
      types.addAll(extensionMimeDetector.getMimeTypesFileName(fileName));
      // UNKNOWN_MIME_TYPE rausfiltern
      types.remove(MimeUtil2.UNKNOWN_MIME_TYPE);
      return getTypeOrNull(types);
   }

   String getMimeType(File file)
   {
      Collection mimeTypes = mimeUtil.getMimeTypes(file);
      return getTypeOrNull(mimeTypes);
   }

   /**
    * Returns the first element the collection yields. The unknown type is compared by identity
    * with MimeUtil2.UNKNOWN_MIME_TYPE, so only that constant object counts as unknown.
    */
   private String getTypeOrNull(Collection mimeTypes)
   {
      if (mimeTypes.size() == 0)
      {
         return null;
      }
      else
      {
         eu.medsea.mimeutil.MimeType mime = (eu.medsea.mimeutil.MimeType)mimeTypes.iterator().next();
         if (MimeUtil2.UNKNOWN_MIME_TYPE == mime)
         {
            return null;
         }
         else
         {
            return mime.toString();
         }
      }
   }
}
