/*
 * Keeps static caches of media players, images, raw byte data and texts. Each cache is a set of
 * parallel arrays holding the value, the lookup key and a tier number, and players also carry loop
 * and used flags. Each load method first searches its cache by key. On a miss it reads the
 * resource and, when the tier is non-negative, appends the result by growing every parallel array
 * by one. evictUnused removes all entries of one tier and compacts the arrays, and clearAll drops
 * everything. Both then call DrawUtil.releaseMemory.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Image;

public final class ResourceCache {

   private static Player[] players;
   private static String[] playerKeys;
   private static boolean[] playerLoops;
   /**
    * openPlayer appends false here for every newly cached player. When playerMode is above 0,
    * reuse requires this flag to be false.
    */
   private static boolean[] playerUsed;
   private static byte[] playerPriorities;
   private static Image[] images;
   private static String[] imageKeys;
   private static byte[] imagePriorities;
   private static byte[][] dataBlobs;
   private static String[] dataKeys;
   private static byte[] dataPriorities;
   private static String[] texts;
   private static String[] textKeys;
   private static byte[] textPriorities;
   /**
    * The sum of width times height over the cached images, so it counts pixels, not bytes. For
    * example, a 100×50 image adds 5000.
    */
   private static int imageBytes;

   // Drops every entry stored with tier tierToEvict and compacts the remaining caches.
   public static void evictUnused(int tierToEvict) {
      // Removed entries are nulled in place and kept counts the non-null slots. Any slot that was
      // already null is therefore also dropped by the compaction.
      int kept = 0;

      int i;
      for (i = 0; players != null && i < players.length; ++i) {
         if (playerPriorities[i] == tierToEvict) {
            players[i] = null;
            playerKeys[i] = null;
            playerLoops[i] = false;
            playerUsed[i] = false;
         }
         if (players[i] != null) {
            ++kept;
         }
      }
      // Compacts only when something was removed. If nothing survives, every parallel array
      // becomes null and the next load starts new ones. For example, evicting tier 0 from tiers
      // [0, 1, 0] leaves arrays of length 1 holding the tier-1 entry.
      if (players != null && kept < players.length) {
         if (kept == 0) {
            players = null;
            playerKeys = null;
            playerLoops = null;
            playerUsed = null;
            playerPriorities = null;
         } else {
            Player[] newPlayers = new Player[kept];
            String[] newKeys = new String[kept];
            byte[] newPriorities = new byte[kept];
            boolean[] newLoops = new boolean[kept];
            boolean[] newUsed = new boolean[kept];
            int write = 0;

            for (int read = 0; players != null && read < players.length; ++read) {
               if (players[read] != null) {
                  newPlayers[write] = players[read];
                  newKeys[write] = playerKeys[read];
                  newPriorities[write] = playerPriorities[read];
                  newLoops[write] = playerLoops[read];
                  newUsed[write] = playerUsed[read];
                  ++write;
               }
            }

            players = newPlayers;
            playerKeys = newKeys;
            playerPriorities = newPriorities;
            playerLoops = newLoops;
            playerUsed = newUsed;
         }
      }

      kept = 0;

      for (i = 0; images != null && i < images.length; ++i) {
         if (imagePriorities[i] == tierToEvict) {
            if (images[i] != null) {
               // Subtracts the pixel count so that imageBytes still matches the cached images.
               imageBytes -= images[i].getWidth() * images[i].getHeight();
               images[i] = null;
            }
            imageKeys[i] = null;
         }
         if (images[i] != null) {
            ++kept;
         }
      }
      if (images != null && kept < images.length) {
         if (kept == 0) {
            images = null;
            imageKeys = null;
            imagePriorities = null;
         } else {
            Image[] newImages = new Image[kept];
            String[] newKeys = new String[kept];
            byte[] newPriorities = new byte[kept];
            int write = 0;

            for (int read = 0; images != null && read < images.length; ++read) {
               if (images[read] != null) {
                  newImages[write] = images[read];
                  newKeys[write] = imageKeys[read];
                  newPriorities[write] = imagePriorities[read];
                  ++write;
               }
            }

            images = newImages;
            imageKeys = newKeys;
            imagePriorities = newPriorities;
         }
      }

      kept = 0;

      for (i = 0; dataBlobs != null && i < dataBlobs.length; ++i) {
         if (dataPriorities[i] == tierToEvict) {
            dataBlobs[i] = null;
            dataKeys[i] = null;
         }
         if (dataBlobs[i] != null) {
            ++kept;
         }
      }
      if (dataBlobs != null && kept < dataBlobs.length) {
         if (kept == 0) {
            dataBlobs = null;
            dataKeys = null;
            dataPriorities = null;
         } else {
            byte[][] newBlobs = new byte[kept][];
            String[] newKeys = new String[kept];
            byte[] newPriorities = new byte[kept];
            int write = 0;

            for (int read = 0; dataBlobs != null && read < dataBlobs.length; ++read) {
               if (dataBlobs[read] != null) {
                  newBlobs[write] = dataBlobs[read];
                  newKeys[write] = dataKeys[read];
                  newPriorities[write] = dataPriorities[read];
                  ++write;
               }
            }

            dataBlobs = newBlobs;
            dataKeys = newKeys;
            dataPriorities = newPriorities;
         }
      }

      kept = 0;

      for (i = 0; texts != null && i < texts.length; ++i) {
         if (textPriorities[i] == tierToEvict) {
            texts[i] = null;
            textKeys[i] = null;
         }
         if (texts[i] != null) {
            ++kept;
         }
      }
      if (texts != null && kept < texts.length) {
         if (kept == 0) {
            texts = null;
            textKeys = null;
            textPriorities = null;
         } else {
            String[] newTexts = new String[kept];
            String[] newKeys = new String[kept];
            byte[] newPriorities = new byte[kept];
            int write = 0;

            for (int read = 0; texts != null && read < texts.length; ++read) {
               if (texts[read] != null) {
                  newTexts[write] = texts[read];
                  newKeys[write] = textKeys[read];
                  newPriorities[write] = textPriorities[read];
                  ++write;
               }
            }

            texts = newTexts;
            textKeys = newKeys;
            textPriorities = newPriorities;
         }
      }

      DrawUtil.releaseMemory();
   }

   public static void clearAll() {
      players = null;
      playerUsed = null;
      playerLoops = null;
      playerPriorities = null;
      playerKeys = null;
      images = null;
      imageKeys = null;
      imagePriorities = null;
      imageBytes = 0;
      dataBlobs = null;
      dataKeys = null;
      dataPriorities = null;
      texts = null;
      textKeys = null;
      textPriorities = null;
      DrawUtil.releaseMemory();
   }

   public static Player getPlayer(String uri, String type, int tier) {
      // Passes -1 as the setup tier and uses the caller's tier to decide caching, with no keys,
      // values, looping or flag.
      return openPlayer(uri, type, null, null, null, null, -1, false, false, tier);
   }

   public static Player openPlayer(String uri, String type, String[] keys, String[] values, int[] ints, int[] ints2, int tier, boolean loop, boolean flag, int tier2) {
      Player player = null;
      boolean reused = false;
      // When model checking is on and the device model equals one specific configured name, reuse
      // and caching are both skipped, so every call opens a new player.
      if (!Config.checkModel || !Config.model.equals("N7610")) {
         for (int i = 0; players != null && i < players.length; ++i) {
            // A cached player is reused if it has the same uri and passes its own matches check on
            // the keys and values. When playerMode is above 0, its loop flag must also equal loop
            // and its used flag must be false. When playerMode is 0, those flags are ignored.
            if (players[i] != null && players[i].uri.equals(uri) && (Config.playerMode > 0 && loop == playerLoops[i] && false == playerUsed[i] || Config.playerMode == 0) && players[i].matches(uri, keys, values)) {
               player = players[i];
               System.out.println("\u91cd\u7528\u65e7\u7684av:" + uri);
               reused = true;
               break;
            }
         }
      }

      if (!reused) {
         System.out.println("\u521b\u5efa\u65b0\u7684av:" + uri);
         player = new Player();
         // When open returns false, the new Player is returned without setup and is not cached.
         if (player.open(uri)) {
            player.setup(type, keys, values, ints, ints2, tier, loop, flag, tier2);
            // The player is cached only when tier2 is non-negative. Otherwise the caller gets it
            // uncached.
            if (tier2 >= 0 && (!Config.checkModel || !Config.model.equals("N7610"))) {
               if (players == null) {
                  players = new Player[1];
               } else {
                  Player[] newPlayers = new Player[players.length + 1];
                  System.arraycopy(players, 0, newPlayers, 0, players.length);
                  players = newPlayers;
               }

               players[players.length - 1] = player;
               playerKeys = DrawUtil.append(playerKeys, uri);
               playerLoops = DrawUtil.append(playerLoops, loop);
               playerUsed = DrawUtil.append(playerUsed, false);
               playerPriorities = DrawUtil.append(playerPriorities, tier2);
            }
         }
      }

      return player;
   }

   public static Image loadImage(String resource) {
      // Loads and caches under tier 0.
      return loadImage(resource, 0);
   }

   public static Image loadImage(String resource, int tier) {
      Image image = null;
      boolean cached = false;
      // Takes the text after the last '/' (character 47). If the given path does not exist, the
      // lookup and load use "/pub/" plus that file name, so "/sys/arrow01.png" becomes
      // "/pub/arrow01.png". The cache key is the path actually resolved.
      String file = resource.substring(resource.lastIndexOf(47) + 1);
      String pubPath = "/pub/" + file;
      if (!DrawUtil.resourceExists(resource)) {
         resource = pubPath;
      }

      int i;
      for (i = 0; imageKeys != null && i < imageKeys.length; ++i) {
         if (imageKeys[i] != null && DrawUtil.samePath(imageKeys[i], resource)) {
            image = images[i];
            cached = true;
            break;
         }
      }

      if (!cached) {
         image = DrawUtil.createImage(resource);
         if (image == null) {
            // A failed load returns null and caches nothing.
            return null;
         }

         // A negative tier returns the image without caching it or counting its pixels.
         if (tier >= 0) {
            if (images == null) {
               images = new Image[1];
            } else {
               Image[] newImages = new Image[images.length + 1];
               System.arraycopy(images, 0, newImages, 0, images.length);
               images = newImages;
            }

            images[images.length - 1] = image;
            imageKeys = DrawUtil.append(imageKeys, resource);
            imagePriorities = DrawUtil.append(imagePriorities, tier);
            imageBytes += image.getWidth() * image.getHeight();

         }
      }

      return image;
   }

   public static byte[] loadBytes(String resource, int tier) {
      byte[] data = null;
      boolean cached = false;

      for (int i = 0; dataKeys != null && i < dataKeys.length; ++i) {
         if (dataKeys[i] != null && DrawUtil.samePath(dataKeys[i], resource)) {
            // A cache hit returns a copy, so callers may change the array without affecting the
            // cache.
            byte[] clone = new byte[dataBlobs[i].length];
            System.arraycopy(dataBlobs[i], 0, clone, 0, dataBlobs[i].length);
            data = clone;
            cached = true;
            break;
         }
      }

      if (!cached) {
         // Paths ending in .gf, .png or .jpg, compared case-insensitively, are read through
         // readImageBytes. Everything else goes through readResource.
         if (!resource.toLowerCase().endsWith(".gf") && !resource.toLowerCase().endsWith(".png") && !resource.toLowerCase().endsWith(".jpg")) {
            data = DrawUtil.readResource(resource);
         } else {
            data = DrawUtil.readImageBytes(resource);
         }

         if (data == null) {
            return null;
         }

         if (tier >= 0) {
            if (dataBlobs == null) {
               dataBlobs = new byte[1][];
            } else {
               byte[][] blobs = new byte[dataBlobs.length + 1][];
               System.arraycopy(dataBlobs, 0, blobs, 0, dataBlobs.length);
               dataBlobs = blobs;
            }

            // The cache keeps its own copy, as a cached read hands out a copy.
            byte[] stored = new byte[data.length];
            System.arraycopy(data, 0, stored, 0, data.length);
            dataBlobs[dataBlobs.length - 1] = stored;
            dataKeys = DrawUtil.append(dataKeys, resource);
            dataPriorities = DrawUtil.append(dataPriorities, tier);
         }
      }

      return data;
   }

   /**
    * Looks up and caches under the name as given, using equals rather than samePath. Because of
    * this, a later hit skips the extension fallbacks below, even if the text came from another
    * file.
    */
   public static String loadText(String resource, boolean fallback, int tier) {
      String data = null;
      String original = resource;
      boolean loaded = false;

      int index;
      for (index = 0; textKeys != null && index < textKeys.length; ++index) {
         if (textKeys[index] != null && textKeys[index].equals(resource)) {
            data = texts[index];
            loaded = true;
            break;
         }
      }

      if (!loaded) {
         // A null or empty name returns null, but only after the cache search misses.
         if (resource == null || resource.equals("")) {
            return null;
         }

         // With fallback set, a .txt name is tried as .bin first. For example, "a.txt" becomes
         // "a.bin".
         if (fallback && resource.endsWith(".txt")) {
            resource = resource.substring(0, resource.length() - 4) + ".bin";
         }

         byte[] bytes;
         if ((bytes = DrawUtil.readResource(resource)) == null) {
            // If the first read fails, a name not ending in .bin is retried with .bin, and a .bin
            // name is retried with .txt. For example, a missing "a.dat" is retried as "a.bin".
            if (!resource.toLowerCase().endsWith(".bin")) {
               if ((index = resource.lastIndexOf('.')) > 0) {
                  resource = resource.substring(0, index) + ".bin";
               }

               bytes = DrawUtil.readResource(resource);
            } else {
               if (!resource.toLowerCase().endsWith(".bin")) {
                  return null;
               }

               if ((index = resource.lastIndexOf('.')) > 0) {
                  resource = resource.substring(0, index) + ".txt";
               }

               bytes = DrawUtil.readResource(resource);
            }
         }

         if (bytes == null) {
            return null;
         }

         // Files other than plain .txt are stored shifted and must be decoded first.
         if (!resource.toLowerCase().endsWith(".txt")) {
            if (DrawUtil.textKey != null) {
               short keyIndex = 0;

               // Subtracts textKey bytes in a cycle. With a 3-byte key, bytes 0, 1 and 2 use key
               // bytes 0, 1 and 2, and byte 3 starts again at key byte 0.
               for (int n = 0; n < bytes.length; ++n) {
                  bytes[n] -= DrawUtil.textKey[keyIndex];
                  if (keyIndex < DrawUtil.textKey.length - 1) {
                     ++keyIndex;
                  } else {
                     keyIndex = 0;
                  }
               }
            } else {
               for (index = 0; index < bytes.length; ++index) {
                  // Without a key, each byte is raised by 10 instead.
                  bytes[index] += 10;
               }
            }
         }

         try {
            // Decodes the result as UTF-8. If decoding throws, data stays null.
            data = new String(bytes, "UTF-8");
         } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
         } catch (Exception e) {
            e.printStackTrace();
         }

         // Caching only happens when tier is non-negative, under the original name.
         if (tier >= 0) {
            if (texts == null) {
               texts = new String[1];
            } else {
               String[] newStrings = new String[texts.length + 1];
               System.arraycopy(texts, 0, newStrings, 0, texts.length);
               texts = newStrings;
            }

            texts[texts.length - 1] = data;
            textKeys = DrawUtil.append(textKeys, original);
            textPriorities = DrawUtil.append(textPriorities, tier);
         }
      }

      return data;
   }
}
