/*
 * Loads every image the game draws from bundled PNG resources into static arrays and fields that
 * other classes read directly, then records that loading has ended in a state byte. The same load
 * sequence exists twice: as the static loadResources, which blocks its caller, and as run, which
 * can be handed to a Thread and, once loading ends, may also open the main menu. Both end by
 * asking the canvas to load its own images and by setting the state to 2, even after a failed
 * resource. The three localized game-over slots are filled separately by copyOverImages from the
 * Localization image table.
 */
package cc.jmap.btgames.jump;

import javax.microedition.lcdui.Image;

public final class ImageLoader implements Runnable
{
   /**
    * Load progress shared by both loaders. It starts at 0 and becomes 2 once either loader reaches
    * its end, whether every image loaded or a caught exception cut the load short. A value of 2
    * therefore does not by itself mean every slot below is filled.
    */
   private static byte loadState = 0;
   
   /**
    * Five animals by thirteen frames, with rows in the order rabbit, bear, cat, dog, pig, as the
    * file names below show. Frames 0 to 7 cycle through files 1,2,3,2,1,2,3,2, frames 8 to 11 hold
    * files 7,5,6,8, and frame 12 is the animal's icon.
    */
   public static Image animalFrames[][] = new Image[5][13];
   /**
    * Three nail images, loaded from nail_01 to nail_03, so the index is one less than the file
    * number.
    */
   public static Image nailImages[] = new Image[3];
   /**
    * Index 0 music off, 1 music on, 2 sound off, 3 sound on, 4 pause icon, so each off/on pair
    * sits at an even index followed by the odd one.
    */
   static Image buttonImages[] = new Image[5];
   /**
    * One goal image per stage. backgroundImages and startImages use the same stage index 0 to 3
    * and the same stage-numbered file names, so the three arrays line up by index.
    */
   public static Image goalImages[] = new Image[4];
   public static Image backgroundImages[] = new Image[4];
   public static Image startImages[] = new Image[4];
   /**
    * Slots 0 and 4 to 11 come from resource files in the loaders. Slots 1 to 3 stay null until
    * copyOverImages copies them from the Localization table.
    */
   static Image overImages[] =new Image[12] ;
   static Image sweetImages[] = new Image[6];
   static Image bombImage;
   static Image lockIcon;
   static Image tool1Image;
   static Image tool2Image;
   static Image[] deleteImages = new Image[2];
   static Image poisonImage;
   static Image levelUpImage;
   static Image goImage;
   /**
    * Digits 0 to 9 are stored at their own index, so digitImages[d] holds the picture of digit d.
    */
   static Image digitImages[] = new Image[10];
   /**
    * Slot 0 is the goal bar background, 1 to 3 the bad levels L1 to L3, and 4 to 6 the good levels
    * L1 to L3. Level n of the bad set is at index n, and the same level of the good set is at n +
    * 3.
    */
   static Image[] goalBarImages = new Image[7];
   /**
    * Rows 0 to 2 are the small number sets L1 to L3, and row 3 is the medium set. Columns 0 to 9
    * hold digits. Column 10 holds a plus sign for rows 0 and 1 and an x for row 2. Neither loader
    * fills column 10 of row 3, so numberImages[3][10] stays null.
    */
   static Image[][] numberImages = new Image[4][11];
   static Image[] playerImages = new Image[2];
   static Image[] storeImages = new Image[2];
   
   /**
    * Lets other code poll whether loading has ended. See loadState for what the value 2 does and
    * does not guarantee.
    */
   public static byte getLoadState()
   {
      return loadState;
   }
   /**
    * 여기서 리소스 로드
    *
    */
   public static void loadResources()
   {
		// Loads on the calling thread, so the caller blocks until every createImage call has run.
		// Image.createImage throws an IOException when a resource is missing or cannot be decoded.
		// The catch below then ends the load at that line: images loaded so far stay in place,
		// every later slot stays null, and the canvas's loadImages call is skipped.
		try {
		   // Stages are loaded in index order 0 to 3, each as a background, start and goal triple.
		   backgroundImages[0] = Image.createImage("/game/bg/background_0.png");
		   startImages[0] = Image.createImage("/game/bg/start_0.png");
		   goalImages[0] = Image.createImage("/game/bg/goal_0.png");
 		  
		   backgroundImages[1] = Image.createImage("/game/bg/background_1.png");
		   startImages[1] = Image.createImage("/game/bg/start_1.png");
		   goalImages[1] = Image.createImage("/game/bg/goal_1.png");
		   
		   backgroundImages[2] = Image.createImage("/game/bg/background_2.png");
		   startImages[2] = Image.createImage("/game/bg/start_2.png");
		   goalImages[2] = Image.createImage("/game/bg/goal_2.png");
 		  
		   backgroundImages[3] = Image.createImage("/game/bg/background_3.png");
		   startImages[3] = Image.createImage("/game/bg/start_3.png"); 
		   goalImages[3] = Image.createImage("/game/bg/goal_3.png");		   
 		   
		   // These Log.log calls and the System.out lines further down mark progress. When an
		   // exception ends the load early, the last marker printed shows which group was reached.
		   Log.log("Goal is load complete");
 		   
		   // Each createImage call decodes its file again. rabbit_1, rabbit_2 and rabbit_3 are
		   // therefore decoded several times to fill the repeating cycle in frames 0 to 7.
		   animalFrames[0][0] = Image.createImage("/game/rabbit_1.png");
		   animalFrames[0][1] = Image.createImage("/game/rabbit_2.png");
		   animalFrames[0][2] = Image.createImage("/game/rabbit_3.png");
		   animalFrames[0][3] = Image.createImage("/game/rabbit_2.png");
		   animalFrames[0][4] = Image.createImage("/game/rabbit_1.png");
		   animalFrames[0][5] = Image.createImage("/game/rabbit_2.png");
		   animalFrames[0][6] = Image.createImage("/game/rabbit_3.png");
		   animalFrames[0][7] = Image.createImage("/game/rabbit_2.png");
		   // Frames 8 to 11 come from files 7, 5, 6 and 8 in that order, so the frame index and
		   // the file number do not follow each other here. Changing either side changes which
		   // picture a frame index shows.
		   animalFrames[0][8] = Image.createImage("/game/rabbit_7.png");
		   animalFrames[0][9] = Image.createImage("/game/rabbit_5.png");
		   animalFrames[0][10] = Image.createImage("/game/rabbit_6.png");
		   animalFrames[0][11] = Image.createImage("/game/rabbit_8.png");
		   animalFrames[0][12] = Image.createImage("/game/icon_rabbit.png");
		   
			Log.log("ball 1 is load complete");

			// The bear row uses the same thirteen-slot layout as the rabbit row, and the cat, dog
			// and pig rows follow it too.
			animalFrames[1][0] = Image.createImage("/game/bear_1.png");
		   animalFrames[1][1] = Image.createImage("/game/bear_2.png");
		   animalFrames[1][2] = Image.createImage("/game/bear_3.png");
		   animalFrames[1][3] = Image.createImage("/game/bear_2.png");
		   animalFrames[1][4] = Image.createImage("/game/bear_1.png");
		   animalFrames[1][5] = Image.createImage("/game/bear_2.png");
		   animalFrames[1][6] = Image.createImage("/game/bear_3.png");
		   animalFrames[1][7] = Image.createImage("/game/bear_2.png");
		   animalFrames[1][8] = Image.createImage("/game/bear_7.png");
		   animalFrames[1][9] = Image.createImage("/game/bear_5.png");
		   animalFrames[1][10] = Image.createImage("/game/bear_6.png");
		   animalFrames[1][11] = Image.createImage("/game/bear_8.png");
		   animalFrames[1][12] = Image.createImage("/game/icon_bear.png");
		   
		   Log.log("ball 2 is load complete");

		   animalFrames[2][0] = Image.createImage("/game/cat_1.png");
		   animalFrames[2][1] = Image.createImage("/game/cat_2.png");
		   animalFrames[2][2] = Image.createImage("/game/cat_3.png");
		   animalFrames[2][3] = Image.createImage("/game/cat_2.png");
		   animalFrames[2][4] = Image.createImage("/game/cat_1.png");
		   animalFrames[2][5] = Image.createImage("/game/cat_2.png");
		   animalFrames[2][6] = Image.createImage("/game/cat_3.png");
		   animalFrames[2][7] = Image.createImage("/game/cat_2.png");
		   animalFrames[2][8] = Image.createImage("/game/cat_7.png");
		   animalFrames[2][9] = Image.createImage("/game/cat_5.png");
		   animalFrames[2][10] = Image.createImage("/game/cat_6.png");
		   animalFrames[2][11] = Image.createImage("/game/cat_8.png");
		   animalFrames[2][12] = Image.createImage("/game/icon_cat.png");
		   
		   Log.log("ball 3 is load complete");

		   animalFrames[3][0] = Image.createImage("/game/dog_1.png");
		   animalFrames[3][1] = Image.createImage("/game/dog_2.png");
		   animalFrames[3][2] = Image.createImage("/game/dog_3.png");
		   animalFrames[3][3] = Image.createImage("/game/dog_2.png");
		   animalFrames[3][4] = Image.createImage("/game/dog_1.png");
		   animalFrames[3][5] = Image.createImage("/game/dog_2.png");
		   animalFrames[3][6] = Image.createImage("/game/dog_3.png");
		   animalFrames[3][7] = Image.createImage("/game/dog_2.png");
		   animalFrames[3][8] = Image.createImage("/game/dog_7.png");
		   animalFrames[3][9] = Image.createImage("/game/dog_5.png");
		   animalFrames[3][10] = Image.createImage("/game/dog_6.png");
		   animalFrames[3][11] = Image.createImage("/game/dog_8.png");
		   animalFrames[3][12] = Image.createImage("/game/icon_dog.png");
		   
		   Log.log("ball 4 is load complete");
		   
		   animalFrames[4][0] = Image.createImage("/game/pig_1.png");
		   animalFrames[4][1] = Image.createImage("/game/pig_2.png");
		   animalFrames[4][2] = Image.createImage("/game/pig_3.png");
		   animalFrames[4][3] = Image.createImage("/game/pig_2.png");
		   animalFrames[4][4] = Image.createImage("/game/pig_1.png");
		   animalFrames[4][5] = Image.createImage("/game/pig_2.png");
		   animalFrames[4][6] = Image.createImage("/game/pig_3.png");
		   animalFrames[4][7] = Image.createImage("/game/pig_2.png");
		   animalFrames[4][8] = Image.createImage("/game/pig_7.png");
		   animalFrames[4][9] = Image.createImage("/game/pig_5.png");
		   animalFrames[4][10] = Image.createImage("/game/pig_6.png");
		   animalFrames[4][11] = Image.createImage("/game/pig_8.png");
		   animalFrames[4][12] = Image.createImage("/game/icon_pig.png");
		   
		   Log.log("ball 5 is load complete");

		   // Nails are loaded only after all five animal rows, so a missing animal file leaves the
		   // nails and everything after them null.
		   nailImages[0] = Image.createImage("/game/nail_01.png");
		   nailImages[1] = Image.createImage("/game/nail_02.png");
		   nailImages[2] = Image.createImage("/game/nail_03.png");
		   
			Log.log("nail is load complete");

			// A single image rather than an array, loaded from its own go folder.
			goImage = Image.createImage("/game/go/go.png");
			
			Log.log("go is load complete");
			
		   // Music and sound buttons are loaded off first, then on, which keeps the pairs at
		   // indices 0/1 and 2/3.
		   buttonImages[0] = Image.createImage("/game/btn/music_off.png"); 
		   
		   System.out.println("loadResource() #6.1");
		   
		   buttonImages[1] = Image.createImage("/game/btn/music_on.png");
		   
		   System.out.println("loadResource() #6.2");
		   
		   buttonImages[2] = Image.createImage("/game/btn/sound_off.png");
		   
		   System.out.println("loadResource() #6.3");
		   
		   buttonImages[3] = Image.createImage("/game/btn/sound_on.png");
		   
		   System.out.println("loadResource() #6.4");
		   
		   buttonImages[4] = Image.createImage("/game/btn/pause_icon.png");
           
           // Only slots 0 and 4 to 11 are assigned here. Slots 1 to 3 are left for copyOverImages.
           overImages[0] = Image.createImage("/game/over/over.png");
           
           overImages[4] = Image.createImage("/game/over/score.png");
           
           // Win and lose pictures exist only for the rabbit and the dog, at 5/6 and 7/8.
           overImages[5] = Image.createImage("/game/over/rabbit_win.png");
           
           overImages[6] = Image.createImage("/game/over/rabbit_lose.png");
           
           overImages[7] = Image.createImage("/game/over/dog_win.png");
           
           overImages[8] = Image.createImage("/game/over/dog_lose.png");
           
           overImages[9] = Image.createImage("/game/over/bt_over.png");
           
           System.out.println("loadResource() #604");
           
           overImages[10] = Image.createImage("/game/over/bt_win.png");
           
           System.out.println("loadResource() #605");
           
           overImages[11] = Image.createImage("/game/over/bt_lose.png");
           
           // The loop builds each path from the prefix, the digit and ".png". For i = 7 it yields
           // "/game/4_digit_7.png", which is stored at digitImages[7].
           String s0 = "/game/4_digit_";
           
           String s1 = null;
           
           String s2 = null;
           
           for(int i = 0; i <= 9; i++) {
               s2 = String.valueOf(i);
               
               s1 = new StringBuffer(String.valueOf(s0)).append(s2).append(".png").toString();
               
               digitImages[i] = Image.createImage(s1);
               
               s2 = null;
               
               s1 = null;
           }
           
           s0 = null;
           // Single-image fields, each decoded once from its own file.
           levelUpImage = Image.createImage("/game/level_up.png");
           bombImage = Image.createImage("/game/bomb.png");

           lockIcon = Image.createImage("/game/lock_icon.png");
           
           tool1Image = Image.createImage("/game/tool_01.png");
           tool2Image = Image.createImage("/game/tool_02.png");
           
           // Sweets fill indices 0 to 5 from sweet_01 to sweet_06, so the index is one less than
           // the file number.
           sweetImages[0] = Image.createImage("/game/sweet_01.png");
           
           sweetImages[1] = Image.createImage("/game/sweet_02.png");
           
           sweetImages[2] = Image.createImage("/game/sweet_03.png");
           
           sweetImages[3] = Image.createImage("/game/sweet_04.png");
           
           sweetImages[4] = Image.createImage("/game/sweet_05.png");
           
           sweetImages[5] = Image.createImage("/game/sweet_06.png");
           
           poisonImage = Image.createImage("/game/poison.png");

           deleteImages[0] = Image.createImage("/game/del_01.png");
           deleteImages[1] = Image.createImage("/game/del_02.png");
           
           // The bad set and the good set are loaded L1 to L3 in turn, which gives the n and n + 3
           // indexing described at the field.
           goalBarImages[0] = Image.createImage("/game/bg/goal_bg.png");
           goalBarImages[1] = Image.createImage("/game/bg/goal_bad_L1.png");
           goalBarImages[2] = Image.createImage("/game/bg/goal_bad_L2.png");
           goalBarImages[3] = Image.createImage("/game/bg/goal_bad_L3.png"); 
           goalBarImages[4] = Image.createImage("/game/bg/goal_good_L1.png"); 
           goalBarImages[5] = Image.createImage("/game/bg/goal_good_L2.png"); 
           goalBarImages[6] = Image.createImage("/game/bg/goal_good_L3.png");
           
           // Each small-number loop builds its path from the literal prefix rather than from s4.
           // s4 is null from the second pass on, and String.valueOf on a null reference gives the
           // text "null", which would produce a wrong path. For i = 4 in this first loop the path
           // is "/game/num/s_number_L1_4.png".
           String s4 = "/game/num/s_number_L1_";
           
           String s5 = null;
           
           for(int i = 0; i <= 9; i++) {
               s5 = String.valueOf(i);
               
               s4 = new StringBuffer(String.valueOf("/game/num/s_number_L1_")).append(s5).append(".png").toString();
               
               numberImages[0][i] = Image.createImage(s4);
               
               s5 = null;
               
               s4 = null;
           }
           
           // Column 10 of the L1 row is the plus-sign image, loaded after its ten digits.
           numberImages[0][10] = Image.createImage("/game/num/s_number_L1_+.png");
           
           s4 = "/game/num/s_number_L2_";
           
           s5 = null;
           
           for(int i = 0; i <= 9; i++) {
               s5 = String.valueOf(i);
               
               s4 = new StringBuffer(String.valueOf("/game/num/s_number_L2_")).append(s5).append(".png").toString();
               
               numberImages[1][i] = Image.createImage(s4);
               
               s5 = null;
               
               s4 = null;
           }
           
           // Column 10 of the L2 row is also a plus sign.
           numberImages[1][10] = Image.createImage("/game/num/s_number_L2_+.png");
           
           s4 = "/game/num/s_number_L3_";
           
           s5 = null;
           
           for(int i = 0; i <= 9; i++) {
               s5 = String.valueOf(i);
               
               s4 = new StringBuffer(String.valueOf("/game/num/s_number_L3_")).append(s5).append(".png").toString();
               
               numberImages[2][i] = Image.createImage(s4);
               
               s5 = null;
               
               s4 = null;
           }

           // The L3 row's column 10 is an x image rather than a plus sign, so code reading column
           // 10 gets a different symbol for this row.
           numberImages[2][10] = Image.createImage("/game/num/s_number_L3_x.png");
           
           // The medium set fills only columns 0 to 9 of row 3, and no symbol image follows the
           // loop.
           s4 = "/game/num/m_number_";
           
           s5 = null;
           
           for(int i = 0; i <= 9; i++) {
               s5 = String.valueOf(i);
               
               s4 = new StringBuffer(String.valueOf("/game/num/m_number_")).append(s5).append(".png").toString();
               
               numberImages[3][i] = Image.createImage(s4);
               
               s5 = null;
               
               s4 = null;
           }
           
           // Index 0 is the 1P marker and index 1 the 2P marker.
           playerImages[0] = Image.createImage("/game/1P.png");
           
           playerImages[1] = Image.createImage("/game/2P.png");
           
           // Store images are read from the resource root, not from the game folder.
           storeImages[0] = Image.createImage("/shop.png");
           
           storeImages[1] = Image.createImage("/lite.png");
		   // Reached only after every image above has loaded, because any exception jumps past it.
		   // The canvas's own image loading therefore depends on this whole sequence succeeding.
		   BallJumpCanvas.instance.loadImages();
		   Log.log("Resource load complete!!");
		}
		catch (Exception e)
		{
			// Only Exception is caught. An Error such as OutOfMemoryError while decoding passes
			// through, and in that case loadState is not set to 2.
			e.printStackTrace();
			Log.log("Exception " + e.toString());
			Log.log("Exception " + e.getMessage());
		}  		
		// Runs after the try whether it finished or was cut short by a caught exception.
		loadState = 2;
   }
   
   /**
    * Copies the current references in Localization.i18nImages slots 5, 6 and 7 into overImages
    * slots 1 to 3, with nothing loaded here. It must run after that table holds its images,
    * otherwise these slots get whatever the table holds at that moment. The loaders never write
    * slots 1 to 3, so calling this before or after them gives the same result.
    */
   public static void copyOverImages()
   {
      overImages[1] = Localization.i18nImages[5];
      overImages[2] = Localization.i18nImages[6];
      overImages[3] = Localization.i18nImages[7];
   }
   
   /**
    * Runnable entry point that repeats the loadResources sequence on whatever thread calls it, so
    * the same catch, partial-load and loadState rules apply. After loading it may switch the
    * screen to the main menu.
    */
   public final void run()
   {
		try {
		   // Each slot written here is the same one loadResources writes. If both run, the later
		   // assignment replaces the earlier image.
		   backgroundImages[0] = Image.createImage("/game/bg/background_0.png");
		   startImages[0] = Image.createImage("/game/bg/start_0.png");
		   goalImages[0] = Image.createImage("/game/bg/goal_0.png");
 		  
		   backgroundImages[1] = Image.createImage("/game/bg/background_1.png");
		   startImages[1] = Image.createImage("/game/bg/start_1.png");
		   goalImages[1] = Image.createImage("/game/bg/goal_1.png");
		   
		   backgroundImages[2] = Image.createImage("/game/bg/background_2.png");
		   startImages[2] = Image.createImage("/game/bg/start_2.png");
		   goalImages[2] = Image.createImage("/game/bg/goal_2.png");
 		  
		   backgroundImages[3] = Image.createImage("/game/bg/background_3.png");
		   startImages[3] = Image.createImage("/game/bg/start_3.png"); 
		   goalImages[3] = Image.createImage("/game/bg/goal_3.png");		   
 		   
		   Log.log("Goal is load complete");
 		   
		   // Rows are filled one animal at a time, so a failure partway through leaves the rest of
		   // that row and every later animal null.
		   animalFrames[0][0] = Image.createImage("/game/rabbit_1.png");
		   animalFrames[0][1] = Image.createImage("/game/rabbit_2.png");
		   animalFrames[0][2] = Image.createImage("/game/rabbit_3.png");
		   animalFrames[0][3] = Image.createImage("/game/rabbit_2.png");
		   animalFrames[0][4] = Image.createImage("/game/rabbit_1.png");
		   animalFrames[0][5] = Image.createImage("/game/rabbit_2.png");
		   animalFrames[0][6] = Image.createImage("/game/rabbit_3.png");
		   animalFrames[0][7] = Image.createImage("/game/rabbit_2.png");
		   animalFrames[0][8] = Image.createImage("/game/rabbit_7.png");
		   animalFrames[0][9] = Image.createImage("/game/rabbit_5.png");
		   animalFrames[0][10] = Image.createImage("/game/rabbit_6.png");
		   animalFrames[0][11] = Image.createImage("/game/rabbit_8.png");
		   animalFrames[0][12] = Image.createImage("/game/icon_rabbit.png");
		   
			Log.log("ball 1 is load complete");

			animalFrames[1][0] = Image.createImage("/game/bear_1.png");
		   animalFrames[1][1] = Image.createImage("/game/bear_2.png");
		   animalFrames[1][2] = Image.createImage("/game/bear_3.png");
		   animalFrames[1][3] = Image.createImage("/game/bear_2.png");
		   animalFrames[1][4] = Image.createImage("/game/bear_1.png");
		   animalFrames[1][5] = Image.createImage("/game/bear_2.png");
		   animalFrames[1][6] = Image.createImage("/game/bear_3.png");
		   animalFrames[1][7] = Image.createImage("/game/bear_2.png");
		   animalFrames[1][8] = Image.createImage("/game/bear_7.png");
		   animalFrames[1][9] = Image.createImage("/game/bear_5.png");
		   animalFrames[1][10] = Image.createImage("/game/bear_6.png");
		   animalFrames[1][11] = Image.createImage("/game/bear_8.png");
		   animalFrames[1][12] = Image.createImage("/game/icon_bear.png");
		   
		   Log.log("ball 2 is load complete");

		   animalFrames[2][0] = Image.createImage("/game/cat_1.png");
		   animalFrames[2][1] = Image.createImage("/game/cat_2.png");
		   animalFrames[2][2] = Image.createImage("/game/cat_3.png");
		   animalFrames[2][3] = Image.createImage("/game/cat_2.png");
		   animalFrames[2][4] = Image.createImage("/game/cat_1.png");
		   animalFrames[2][5] = Image.createImage("/game/cat_2.png");
		   animalFrames[2][6] = Image.createImage("/game/cat_3.png");
		   animalFrames[2][7] = Image.createImage("/game/cat_2.png");
		   animalFrames[2][8] = Image.createImage("/game/cat_7.png");
		   animalFrames[2][9] = Image.createImage("/game/cat_5.png");
		   animalFrames[2][10] = Image.createImage("/game/cat_6.png");
		   animalFrames[2][11] = Image.createImage("/game/cat_8.png");
		   animalFrames[2][12] = Image.createImage("/game/icon_cat.png");
		   
		   Log.log("ball 3 is load complete");

		   animalFrames[3][0] = Image.createImage("/game/dog_1.png");
		   animalFrames[3][1] = Image.createImage("/game/dog_2.png");
		   animalFrames[3][2] = Image.createImage("/game/dog_3.png");
		   animalFrames[3][3] = Image.createImage("/game/dog_2.png");
		   animalFrames[3][4] = Image.createImage("/game/dog_1.png");
		   animalFrames[3][5] = Image.createImage("/game/dog_2.png");
		   animalFrames[3][6] = Image.createImage("/game/dog_3.png");
		   animalFrames[3][7] = Image.createImage("/game/dog_2.png");
		   animalFrames[3][8] = Image.createImage("/game/dog_7.png");
		   animalFrames[3][9] = Image.createImage("/game/dog_5.png");
		   animalFrames[3][10] = Image.createImage("/game/dog_6.png");
		   animalFrames[3][11] = Image.createImage("/game/dog_8.png");
		   animalFrames[3][12] = Image.createImage("/game/icon_dog.png");
		   
		   Log.log("ball 4 is load complete");
		   
		   animalFrames[4][0] = Image.createImage("/game/pig_1.png");
		   animalFrames[4][1] = Image.createImage("/game/pig_2.png");
		   animalFrames[4][2] = Image.createImage("/game/pig_3.png");
		   animalFrames[4][3] = Image.createImage("/game/pig_2.png");
		   animalFrames[4][4] = Image.createImage("/game/pig_1.png");
		   animalFrames[4][5] = Image.createImage("/game/pig_2.png");
		   animalFrames[4][6] = Image.createImage("/game/pig_3.png");
		   animalFrames[4][7] = Image.createImage("/game/pig_2.png");
		   animalFrames[4][8] = Image.createImage("/game/pig_7.png");
		   animalFrames[4][9] = Image.createImage("/game/pig_5.png");
		   animalFrames[4][10] = Image.createImage("/game/pig_6.png");
		   animalFrames[4][11] = Image.createImage("/game/pig_8.png");
		   animalFrames[4][12] = Image.createImage("/game/icon_pig.png");
		   
		   Log.log("ball 5 is load complete");

		   // Nails and the go image follow the animals here as well, so their order against the
		   // progress markers is unchanged.
		   nailImages[0] = Image.createImage("/game/nail_01.png");
		   nailImages[1] = Image.createImage("/game/nail_02.png");
		   nailImages[2] = Image.createImage("/game/nail_03.png");
		   
			Log.log("nail is load complete");

			goImage = Image.createImage("/game/go/go.png");
			
			Log.log("go is load complete");
			
		   // The System.out markers number the button steps 6.1 to 6.4 and two of the over steps
		   // 604 and 605. They print to standard output, while the other markers go through
		   // Log.log.
		   buttonImages[0] = Image.createImage("/game/btn/music_off.png"); 
		   
		   System.out.println("loadResource() #6.1");
		   
		   buttonImages[1] = Image.createImage("/game/btn/music_on.png");
		   
		   System.out.println("loadResource() #6.2");
		   
		   buttonImages[2] = Image.createImage("/game/btn/sound_off.png");
		   
		   System.out.println("loadResource() #6.3");
		   
		   buttonImages[3] = Image.createImage("/game/btn/sound_on.png");
		   
		   System.out.println("loadResource() #6.4");
		   
		   buttonImages[4] = Image.createImage("/game/btn/pause_icon.png");
           
           // As in loadResources, slots 1 to 3 are skipped here.
           overImages[0] = Image.createImage("/game/over/over.png");
           
           overImages[4] = Image.createImage("/game/over/score.png");
           
           overImages[5] = Image.createImage("/game/over/rabbit_win.png");
           
           overImages[6] = Image.createImage("/game/over/rabbit_lose.png");
           
           overImages[7] = Image.createImage("/game/over/dog_win.png");
           
           overImages[8] = Image.createImage("/game/over/dog_lose.png");
           
           overImages[9] = Image.createImage("/game/over/bt_over.png");
           
           System.out.println("loadResource() #604");
           
           overImages[10] = Image.createImage("/game/over/bt_win.png");
           
           System.out.println("loadResource() #605");
           
           overImages[11] = Image.createImage("/game/over/bt_lose.png");
           
           String s0 = "/game/4_digit_";
           
           String s1 = null;
           
           String s2 = null;
           
           // Ten passes, with i running from 0 to 9 inclusive, fill every slot of digitImages.
           for(int i = 0; i <= 9; i++) {
               s2 = String.valueOf(i);
               
               s1 = new StringBuffer(String.valueOf(s0)).append(s2).append(".png").toString();
               
               digitImages[i] = Image.createImage(s1);
               
               s2 = null;
               
               s1 = null;
           }
           
           s0 = null;
           levelUpImage = Image.createImage("/game/level_up.png");
           bombImage = Image.createImage("/game/bomb.png");

           lockIcon = Image.createImage("/game/lock_icon.png");
           
           tool1Image = Image.createImage("/game/tool_01.png");
           tool2Image = Image.createImage("/game/tool_02.png");
           
           sweetImages[0] = Image.createImage("/game/sweet_01.png");
           
           sweetImages[1] = Image.createImage("/game/sweet_02.png");
           
           sweetImages[2] = Image.createImage("/game/sweet_03.png");
           
           sweetImages[3] = Image.createImage("/game/sweet_04.png");
           
           sweetImages[4] = Image.createImage("/game/sweet_05.png");
           
           sweetImages[5] = Image.createImage("/game/sweet_06.png");
           
           poisonImage = Image.createImage("/game/poison.png");

           deleteImages[0] = Image.createImage("/game/del_01.png");
           deleteImages[1] = Image.createImage("/game/del_02.png");
           
           goalBarImages[0] = Image.createImage("/game/bg/goal_bg.png");
           goalBarImages[1] = Image.createImage("/game/bg/goal_bad_L1.png");
           goalBarImages[2] = Image.createImage("/game/bg/goal_bad_L2.png");
           goalBarImages[3] = Image.createImage("/game/bg/goal_bad_L3.png"); 
           goalBarImages[4] = Image.createImage("/game/bg/goal_good_L1.png"); 
           goalBarImages[5] = Image.createImage("/game/bg/goal_good_L2.png"); 
           goalBarImages[6] = Image.createImage("/game/bg/goal_good_L3.png");
           
           String s4 = "/game/num/s_number_L1_";
           
           String s5 = null;
           
           // A missing small-number file ends the whole load. That digit, the rest of its row and
           // every later row stay null.
           for(int i = 0; i <= 9; i++) {
               s5 = String.valueOf(i);
               
               s4 = new StringBuffer(String.valueOf("/game/num/s_number_L1_")).append(s5).append(".png").toString();
               
               numberImages[0][i] = Image.createImage(s4);
               
               s5 = null;
               
               s4 = null;
           }
           
           numberImages[0][10] = Image.createImage("/game/num/s_number_L1_+.png");
           
           s4 = "/game/num/s_number_L2_";
           
           s5 = null;
           
           for(int i = 0; i <= 9; i++) {
               s5 = String.valueOf(i);
               
               s4 = new StringBuffer(String.valueOf("/game/num/s_number_L2_")).append(s5).append(".png").toString();
               
               numberImages[1][i] = Image.createImage(s4);
               
               s5 = null;
               
               s4 = null;
           }
           
           numberImages[1][10] = Image.createImage("/game/num/s_number_L2_+.png");
           
           s4 = "/game/num/s_number_L3_";
           
           s5 = null;
           
           for(int i = 0; i <= 9; i++) {
               s5 = String.valueOf(i);
               
               s4 = new StringBuffer(String.valueOf("/game/num/s_number_L3_")).append(s5).append(".png").toString();
               
               numberImages[2][i] = Image.createImage(s4);
               
               s5 = null;
               
               s4 = null;
           }

           // The x image again takes column 10 of the L3 row.
           numberImages[2][10] = Image.createImage("/game/num/s_number_L3_x.png");
           
           s4 = "/game/num/m_number_";
           
           s5 = null;
           
           for(int i = 0; i <= 9; i++) {
               s5 = String.valueOf(i);
               
               s4 = new StringBuffer(String.valueOf("/game/num/m_number_")).append(s5).append(".png").toString();
               
               numberImages[3][i] = Image.createImage(s4);
               
               s5 = null;
               
               s4 = null;
           }
           
           // The player markers and store images are the last images loaded, so they are null
           // after any earlier failure.
           playerImages[0] = Image.createImage("/game/1P.png");
           
           playerImages[1] = Image.createImage("/game/2P.png");
           
           storeImages[0] = Image.createImage("/shop.png");
           
           storeImages[1] = Image.createImage("/lite.png");
		   // Reached only when every image above loaded, exactly as in loadResources.
		   BallJumpCanvas.instance.loadImages();
		   Log.log("Resource load complete!!");
		}
		catch (Exception e)
		{
			// The exception is printed and logged both as its toString text and as its message,
			// and the code then continues to the state update and the screen check.
			e.printStackTrace();
			Log.log("Exception " + e.toString());
			Log.log("Exception " + e.getMessage());
		}  		
		// Set before the screen check, so anything polling getLoadState sees loading as ended
		// during the two-second pause below.
		loadState = 2;
		
      // The two-second pause, main menu and repaint happen only when the canvas reports screen
      // state 17 at the end of loading. In any other state the screen is left as it is.
      if ( BallJumpCanvas.instance.getScreenState() == 17 )
      {
         try
         {
            // An interrupt is swallowed, so the menu then opens without the full wait.
            Thread.sleep(2000);
         }
         catch (Exception e)
         {
            
         }
         // The menu comes before repaint so the repaint draws the menu.
         BallJumpCanvas.instance.openMainMenu();
         BallJumpCanvas.instance.repaint();
      }		 		
   }
}
