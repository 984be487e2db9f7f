/*
 * Reads manifests that belong to a class or package, and reads version attributes from them. Its
 * main method can also print one package's version or write a new manifest to System.out. A lookup
 * turns the class or package into a resource URL. A jar: URL yields the jar's own manifest. A
 * class file in a directory yields META-INF/MANIFEST.MF at the root of its classes directory. For
 * a new manifest, writeManifest collects each listed package's manifest. checkRequiredVersions
 * then compares each package's own version with what every collected manifest records for it, and
 * writes conflicts into the manifest's sections. The manifest is printed before any conflict
 * exception is thrown.
 */
package de.obvetec.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import sun.net.www.protocol.file.FileURLConnection;

public class ManifestHelper
{
   public static final ErrorLogger logger = ErrorLogger.getLogger(ManifestHelper.class);

   public static final String SPECIFICATION_VERSION = Attributes.Name.SPECIFICATION_VERSION.toString();
   public static final String IMPLEMENTATION_VERSION = Attributes.Name.IMPLEMENTATION_VERSION.toString();
   /**
    * Implementation-Revision and Build-Date are custom attribute names; writeManifest writes both
    * into the main attributes, and the revision is also read back from main attributes and from
    * per-package sections.
    */
   public static final String IMPLEMENTATION_REVISION = "Implementation-Revision";
   public static final String BUILD_DATE = "Build-Date";
   public static final String IMPLEMENTATION_TITLE = Attributes.Name.IMPLEMENTATION_TITLE.toString();

   /**
    * Resolves through the class's own .class resource, so a class loaded from a directory can
    * still be matched to the manifest at that directory's root; gives null when nothing is found.
    */
   public static Manifest getManifest(Class forClass)
   {
      return findManifest(forClass);
   }

   /**
    * Uses only the package name, so a package that lives in a plain directory yields null, because
    * the directory branch below needs a class.
    */
   public static Manifest getManifest(Package forPackage)
   {
      return findManifest(forPackage.getName());
   }

   /**
    * @param packageName without leading '/'
    */
   public static Manifest getManifest(String packageName)
   {
      // Dots are replaced by slashes, so both de.obvetec.util and de/obvetec/util resolve to the
      // same resource.
      return findManifest(packageName);
   }

   private static Manifest findManifest(Class forClass)
   {
      // Turns the class name into an absolute resource path, e.g. de.obvetec.util.ManifestHelper
      // becomes /de/obvetec/util/ManifestHelper.class.
      URL jarURL = forClass.getResource("/" + forClass.getName().replace('.', '/') + ".class");
      return getManifest(jarURL, forClass);
   }

   private static Manifest findManifest(String packageName)
   {
      // Turns the package into an absolute resource path, e.g. de.obvetec.util becomes
      // /de/obvetec/util. It is resolved through this class's loader, so a package not visible
      // there gives a null URL and a null manifest.
      packageName = Strings.assurePrefix("/", packageName.replace('.', '/'));
      URL packageURL = ManifestHelper.class.getResource(packageName);
      return getManifest(packageURL, null);
   }

   /**
    * A null URL gives null. An IOException is logged and also gives null, the same result as when
    * no manifest exists.
    */
   private static Manifest getManifest(URL resourceURL, Class forClass)
   {
      if (resourceURL != null)
      {
         try
         {
            URLConnection urlConnection = resourceURL.openConnection();
            if (urlConnection instanceof JarURLConnection)
            {
               // For a jar: URL the manifest comes from the jar itself, whatever entry inside the
               // jar was resolved.
               return ((JarURLConnection)urlConnection).getManifest();
            }
            else if (urlConnection instanceof FileURLConnection && forClass != null)
            {
               // The URL file part is percent-encoded in UTF-8 and must be decoded before it is used
               // as a path; a plus stays a plus. Its parent is the directory of the class file.
               File classesDir = new File(URLDecoder.decode(urlConnection.getURL().getFile().replace("+", "%2B"),
                                 Strings.ENCODING_UTF_8)).getParentFile();

               String className = forClass.getName();
               int index = -1;
               // Goes up one directory per dot. For de.obvetec.util.ManifestHelper that is three
               // steps, from .../classes/de/obvetec/util to .../classes.
               while ((index = className.indexOf('.', index + 1)) > -1)
               {
                  classesDir = classesDir.getParentFile();
               }

               File manifestFile = new File(classesDir, "META-INF/MANIFEST.MF");
               // A classes directory without META-INF/MANIFEST.MF gives null rather than an error.
               if (!manifestFile.isFile())
               {
                  // all tries failed
                  return null;
               }

               InputStream manifestStream = new FileInputStream(manifestFile);
               // The stream is closed in finally, so the file is released whether or not parsing
               // throws.
               try
               {
                  return new Manifest(manifestStream);
               }
               finally
               {
                  manifestStream.close();
               }
            }
            else
            {
               // Also reached for a package that resolves to a directory, since forClass is null
               // on that path.
               logger.warn("Unknown URL Connection type for class/resource URL/URL Connection: " + forClass + "/" +
                           resourceURL + "/" +
                           urlConnection);
               return null;
            }
         }
         catch (IOException e)
         {
            logger.error(e.getMessage(), e);
         }
      }
      return null;
   }

   /**
    * The getters below chain null checks, so a null manifest, a missing section or a missing
    * attribute all end in null instead of an exception.
    */
   public static String getSpecificationVersion(Manifest mf)
   {
      return getAttribute(getMainAttributes(mf), SPECIFICATION_VERSION);
   }

   /**
    * Reads the section named forName, that is the version which this manifest records for another
    * package; writeManifest stores each listed package in such a section.
    */
   public static String getRequiredSpecificationVersion(Manifest mf, String forName)
   {
      return getAttribute(getAttributesForName(mf, forName), SPECIFICATION_VERSION);
   }

   public static String getImplementationVersion(Manifest mf)
   {
      return getAttribute(getMainAttributes(mf), IMPLEMENTATION_VERSION);
   }

   public static String getRequiredImplementationVersion(Manifest mf, String forName)
   {
      return getAttribute(getAttributesForName(mf, forName), IMPLEMENTATION_VERSION);
   }

   public static String getImplementationRevision(Manifest mf)
   {
      return getAttribute(getMainAttributes(mf), IMPLEMENTATION_REVISION);
   }

   public static String getRequiredImplementationRevision(Manifest mf, String forName)
   {
      return getAttribute(getAttributesForName(mf, forName), IMPLEMENTATION_REVISION);
   }

   public static String getAttributeValue(Manifest mf, String attrName)
   {
      return getAttribute(getMainAttributes(mf), attrName);
   }

   private static Attributes getMainAttributes(Manifest mf)
   {
      if (mf == null)
      {
         return null;
      }
      else
      {
         return mf.getMainAttributes();
      }
   }

   private static Attributes getAttributesForName(Manifest mf, String forName)
   {
      if (mf == null)
      {
         return null;
      }
      else
      {
         return mf.getAttributes(forName);
      }
   }

   private static String getAttribute(Attributes attributes, String name)
   {
      if (attributes == null)
      {
         return null;
      }
      else
      {
         return attributes.getValue(name);
      }
   }

   /**
    * Example: -c -t Title 2.1 a.b c.d gives version 2.1, title Title, packages a.b and c.d, and an
    * exception on version conflicts.
    */
   public static void main(String[] args) throws IOException
   {
      List<String> params = new ArrayList<String>(Arrays.asList(args));
      boolean specificationVersion = params.remove("-s");
      boolean implementationVersion = params.remove("-i");
      // If both -s and -i are given, the implementation version is printed, because
      // implementationVersion is the flag passed on.
      if (specificationVersion || implementationVersion)
      {
         if (params.size() == 0)
         {
            throw new IllegalArgumentException("no package specified");
         }
         System.out.println(getPackageVersion(implementationVersion, params.get(0)));
      }
      else
      {
         boolean checkVersions = params.remove("-c");
         boolean revisionError = params.remove("-e"); // throw exception on revision conflict (@see 'checkVersions')
         String title = getAndRemoveOptionValue("-t", params);
         String revision = getAndRemoveOptionValue("-r", params);
         String version = getAndRemoveOptionValue("-v", params);
         // Without -v the first remaining argument is taken as the version, so at least one must
         // remain or remove(0) throws IndexOutOfBoundsException; every later argument is a package
         // name.
         if(version == null){
        	 // no version param found, take first param
        	 version = params.remove(0);
         }
         writeManifest(version, revision, title, params, checkVersions, revisionError);
      }
   }

   /**
    * Removes the option and its value. After the first remove the value has shifted to
    * optionIndex, so the same index is used twice. An option given as the last argument throws
    * IndexOutOfBoundsException.
    */
   private static String getAndRemoveOptionValue(String optionName, List<String> params)
   {
      int optionIndex = params.indexOf(optionName);
      if (optionIndex > -1)
      {
         params.remove(optionIndex);
         return params.remove(optionIndex);
      }
      else
      {
         return null;
      }
   }

   /**
    * Gives null, which main prints, when the package's manifest or its attribute cannot be found.
    */
   private static String getPackageVersion(boolean implementationVersion, String packageName)
   {
      Manifest manifest = getManifest(packageName);
      String version;
      if (implementationVersion)
      {
         version = getImplementationVersion(manifest);
      }
      else
      {
         version = getSpecificationVersion(manifest);
      }
      return version;
   }

   /**
    * Prüft und schreibt das Manifest auf System.out.
    * @param implVersion Versionsnummer des Projekts
    * @param packageNames werden im Manifest einzeln aufgeführt, Versionsnummer ist in packages enthalten
    * @param checkVersions wenn true wird bei Versionskonflikten eine IllegalStateException geworfen
    */
   static void writeManifest(String implVersion,
                             String implRevision,
                             String implTitle,
                             List<String> packageNames,
                             boolean checkVersions,
                             boolean revisionError)
         throws IOException
   {
      // Title and revision are left out when null, because putAttribute skips null values;
      // Build-Date is the current time to the minute.
      Manifest mf = new Manifest();
      Attributes mainAttributes = mf.getMainAttributes();
      mainAttributes.putValue(Attributes.Name.MANIFEST_VERSION.toString(), "1.0");
      mainAttributes.putValue(Attributes.Name.IMPLEMENTATION_VENDOR.toString(), "Example Vendor");
      putAttribute(IMPLEMENTATION_TITLE, implTitle, mainAttributes);
      mainAttributes.putValue(IMPLEMENTATION_VERSION, implVersion);
      putAttribute(IMPLEMENTATION_REVISION, implRevision, mainAttributes);
      putAttribute(BUILD_DATE, DateFormatter.format("yyyy-MM-dd HH:mm", new Date()), mainAttributes);

      // map mit Versionsnummern für jeden package eintrag
      Map<String, String> packageVersions = new HashMap<String, String>(8);
      // The maps are keyed by the package names as given. entries is the manifest's own section
      // map, so both the sections added here and the conflict attributes added later appear in the
      // output.
      Map<String, String> packageRevisions = new HashMap<String, String>(8);
      Map<String, Manifest> packageManifests = new HashMap<String, Manifest>(8);
      Map<String, Attributes> entries = mf.getEntries();
      for (String packageName : packageNames)
      {
         // A package found inside a jar yields that jar's manifest, and the main
         // Implementation-Version and revision of that manifest become the values in this
         // package's section.
         Manifest packageMf = getManifest(packageName);
         String packageVersion = getImplementationVersion(packageMf);
         String packageRevision = getImplementationRevision(packageMf);
         packageManifests.put(packageName, packageMf);
         packageVersions.put(packageName, packageVersion);
         packageRevisions.put(packageName, packageRevision);

         Attributes packageAttributes = new Attributes(2);
         packageAttributes.putValue(IMPLEMENTATION_VERSION, packageVersion);
         putAttribute(IMPLEMENTATION_REVISION, packageRevision, packageAttributes);
         entries.put(packageName, packageAttributes);
      }

      // Must run before mf.write, because it adds Version-Conflict and Revision-Conflict
      // attributes to the sections in entries.
      String msg = checkRequiredVersions(packageManifests, packageVersions, packageRevisions, entries, revisionError);

      // The manifest is written even when conflicts were found; the exception comes afterwards,
      // and only with -c.
      mf.write(System.out);

      if (checkVersions && msg != null)
      {
         throw new IllegalStateException(msg);
      }
   }

   /**
    * Each package is checked against every collected manifest, its own included, using the section
    * that manifest has under the package's name. A manifest without such a section gives null and
    * so no conflict.
    */
   private static String checkRequiredVersions(Map<String, Manifest> packageManifests,
                                               Map<String, String> packageVersions,
                                               Map<String, String> packageRevisions,
                                               Map<String, Attributes> mfEntries,
                                               boolean checkRevisions)
   {
      List<String> versionErrors = new ArrayList<String>(2);
      List<String> revisionErrors = new ArrayList<String>(2);
      for (Map.Entry<String, String> versionsEntry : packageVersions.entrySet())
      {
         String packageName = versionsEntry.getKey();
         String usedVersion = versionsEntry.getValue();
         String usedRevision = packageRevisions.get(packageName);
         for (Map.Entry<String, Manifest> manifestEntry : packageManifests.entrySet())
         {
            String manifestPackage = manifestEntry.getKey();
            Manifest packageManifest = manifestEntry.getValue();
            String requiredVersion = getRequiredImplementationVersion(packageManifest, packageName);
            String requiredRevision = getRequiredImplementationRevision(packageManifest, packageName);
            CollectionHelper.addNotNull(versionErrors, checkVersions(usedVersion, requiredVersion, packageName, manifestPackage,
                                                    "Version", mfEntries));
            CollectionHelper.addNotNull(revisionErrors, checkVersions(usedRevision, requiredRevision, packageName, manifestPackage,
                                                     "Revision",
                                                     mfEntries));
         }
      }

      StringBuilder sb = new StringBuilder();
      appendConflictMessages(sb, "Version conflicts:", versionErrors);
      appendConflictMessages(sb, "Revision conflicts:", revisionErrors);
      // Version conflicts always make the result non-null. Revision conflicts count only when
      // checkRevisions, the -e flag, is set. A non-null message still lists both kinds, since the
      // builder was filled before this test.
      if (versionErrors.isEmpty() && (!checkRevisions || revisionErrors.isEmpty()))
      {
         return null;
      }
      else
      {
         return sb.toString();
      }
   }

   /**
    * An empty list adds nothing, so the message holds headers only for the kinds of conflict that
    * occurred.
    */
   private static void appendConflictMessages(StringBuilder sb, String header, List<String> errorList)
   {
      if (!errorList.isEmpty())
      {
         sb.append(header).append("\n\n");
         for (String errorMsg : errorList)
         {
            sb.append(errorMsg).append("\n");
         }
         sb.append('\n');
      }
   }

   /**
    * Splits each value at the first space, hyphen or underscore into dotted numbers and a suffix,
    * e.g. 1.2.3-SNAPSHOT gives [1,2,3] and SNAPSHOT. Equal numbers with different suffixes still
    * conflict. Returns null when there is no conflict or either version is missing. Revisions go
    * through the same parsing.
    */
   static String checkVersions(String usedVersion,
                               String requiredVersion,
                               String packageName,
                               String dependendPackageName,
                               String conflictName,
                               Map<String, Attributes> mfEntries)
   {
      if (requiredVersion == null || usedVersion == null)
      {
         // no information
         return null;
      }

      // Example: used 1.2.3-SNAPSHOT against required 1.2.3 gives equal numbers [1,2,3] but
      // suffixes SNAPSHOT and empty, so this is a suffix conflict.
      Pair.Str splitted = Strings.splitAtFirst(usedVersion.trim(), ' ', '-', '_');
      List<Integer> usedVersions = Strings.split(splitted.getFirst().trim(), '.', Strings.INTEGER_PARSER);
      String usedAddon = Strings.emptyIfWhite(splitted.getSecond());

      splitted = Strings.splitAtFirst(requiredVersion.trim(), ' ', '-', '_');
      List<Integer> requiredVersions = Strings.split(splitted.getFirst().trim(), '.', Strings.INTEGER_PARSER);
      String requiredAddon = Strings.emptyIfWhite(splitted.getSecond());

      // ist unsere version gleich?
      int result = compare(usedVersions, requiredVersions);
      if (result == 0)
      {
         if (!usedAddon.equals(requiredAddon))
         {
            // Each conflict branch also records the conflict on the package's section, so the
            // printed manifest shows it even when no exception is thrown.
            addConflict(mfEntries.get(packageName), conflictName, dependendPackageName, requiredVersion);
            return "version suffixes are not equal, please check used versions\n" +
                   buildVersionInfo(usedVersion, requiredVersion, dependendPackageName);
         }
         else
         {
            return null;
         }
      }
      else if (result < 0)
      {
         // unsere version ist älter
         addConflict(mfEntries.get(packageName), conflictName, dependendPackageName, requiredVersion);
         return dependendPackageName + " uses a newer version of " + packageName + ", you should update to the same version.\n" +
                buildVersionInfo(usedVersion, requiredVersion, dependendPackageName);
      }
      else
      {
         // unsere version ist neuer
         addConflict(mfEntries.get(packageName), conflictName, dependendPackageName, requiredVersion);
         return dependendPackageName + " uses an older version of " + packageName + ", you should recompile " +
                dependendPackageName + " with the same version.\n" +
                buildVersionInfo(usedVersion, requiredVersion, dependendPackageName);
      }
   }

   /**
    * Stored as Version-Conflict or Revision-Conflict. putValue replaces an existing value, so when
    * several manifests conflict on the same package, only the last one stays in its section. A
    * package without a section is skipped.
    */
   private static void addConflict(Attributes packageAttributes, String conflictName, String dependendPackageName, String requiredVersion)
   {
      if (packageAttributes != null)
      {
         packageAttributes.putValue(conflictName + "-Conflict", dependendPackageName + " uses version " + requiredVersion);
      }
   }

   private static String buildVersionInfo(String usedVersion, String requiredVersion, String dependendPackageName)
   {
      return "  this project uses " + usedVersion + "\n" +
             "  " + dependendPackageName + " uses " + requiredVersion;
   }

   /**
    * Returns the first differing component, e.g. [1,10] against [1,9] gives 1. When one list is a
    * prefix of the other, the longer counts as newer: [1,2] against [1,2,0] gives -1, so 1.2 and
    * 1.2.0 conflict.
    */
   private static int compare(List<Integer> usedVersions, List<Integer> requiredVersions)
   {
      for (int i = 0; i < usedVersions.size() && i < requiredVersions.size(); i++)
      {
         Integer usedVersion = usedVersions.get(i);
         Integer requiredVersion = requiredVersions.get(i);
         if (usedVersion.intValue() != requiredVersion.intValue())
         {
            return usedVersion.intValue() - requiredVersion.intValue();
         }
      }
      return usedVersions.size() - requiredVersions.size();
   }

   /**
    * Null values are skipped, so optional attributes are simply absent rather than present with no
    * value.
    */
   private static void putAttribute(String attrName, String value, Attributes attributes)
   {
      if (value != null)
      {
         attributes.putValue(attrName, value);
      }
   }

}
