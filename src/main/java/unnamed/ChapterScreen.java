/*
 * Sets up and runs one chapter intro screen. showChapter pulls the chapterN block out of a scene
 * text file and fills the fields from its keys: colours, title image, background image, AV
 * animation, wrapped text lines, next-scene data, effects and music. paint must follow a
 * successful showChapter; it redraws the whole frame on each call and also moves the state
 * forward, scrolling the background and text and stepping the animation on even ticks. onKey uses
 * the text display type and the scroll position to decide when to call finish, which stops effects
 * and hands control to the game screen as nextScene directs.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChapterScreen {
    /** 背景颜色 */
    private int bgColor;
    /** 标题 */
    private String title;
    /** 标题图片数据 */
    private byte[] titleImageData;
    /** 标题图片，首次绘制时由标题图片数据生成 */
    private Image titleImage;
    /** 标题图片所在的Y轴位置 */
    private short titleY;
    /** 主图 */
    private Image contentImage;
    /** 移动类型 */
    private byte moveType;
    /** 主图AV */
    private AnimPlayer avAnimation;
    /** 其他移动类型 */
    private byte otherMoveType;
    /** 内容框 */
    private short[] contentBox;
    /** 文字所在的Y轴位置 */
    private short textY;
    /** 内容颜色 */
    private int contentColor;
    /** 文字移动步伐 */
    private byte scrollStep = 1;
    /** 滚动补充 */
    private byte scrollExtra;
    /** 文字内容，逐行显示 */
    private String[] contentLines;
    /** 内容文字的展示方式 */
    private byte contentShowType;
    /** 文字颜色 */
    private int textColor = 0x9CDAF9;
    /** 文字阴影颜色 */
    private int textShadowColor = 0x1A3F53;
    /** 内容下一个场景 */
    private short[] nextScene;
    /** 转场 */
    private Transition transition;
    /** 有标题图片时是否隐藏文字 */
    private boolean waitingForImage = true;
    /** 主图滚动的X偏移 */
    private int scrollX;
    /** 上次闪动的时间 */
    private long lastFlashTime;
    /** 时间，用作计时 */
    private long now;

    /**
     * Returns false and leaves the fields untouched when the scene has no block for this chapter
     * number; music and effects are stopped first in either case.
     */
    public final boolean showChapter(String sceneUrl, int chapterNumber) {
        Main.midlet.stopMusic();
        EffectUtil.stopAll();
        if (Config.debug) {
            ResourceCache.clearAll();
        }
        String scene = DrawUtil.readText(sceneUrl);
        String chapter;
        // Block delimiters are built from the number, e.g. chapter 3 reads the text between
        // "chapter3:" and "chapter3End".
        if ((chapter = DrawUtil.section(scene, new StringBuffer().append("chapter").append(chapterNumber).append(":").toString(),
                new StringBuffer().append("chapter").append(chapterNumber).append("End").toString())) != null) {
            String music = DrawUtil.getValue(chapter, "music");
            String value;
            this.bgColor = DrawUtil.parseColor(DrawUtil.getValue(chapter, "bgColor"));
            this.title = DrawUtil.getValue(chapter, "title");
            // Only titles ending in .png or .gf are loaded; the raw bytes are kept and turned into
            // an Image on the first paint.
            if (this.title != null && (this.title.endsWith(".png") || this.title.endsWith(".gf"))) {
                this.titleImageData = ResourceCache.loadBytes(this.title, 1);
            }
            this.titleY = DrawUtil.readShort(chapter, "titleY");
            DrawUtil.getValue(chapter, "subtitle");
            DrawUtil.readShort(chapter, "subtitleY");
            DrawUtil.getInt(chapter, "titleCor");
            DrawUtil.getInt(chapter, "subtitleCor");
            String imgPath = DrawUtil.getValue(chapter, "contentImg");
            DrawUtil.readShorts(chapter, "contentImgPos");
            this.moveType = DrawUtil.getByte(chapter, "move");
            this.otherMoveType = DrawUtil.getByte(chapter, "otherMoveType");
            if (imgPath != null && !imgPath.equals("")) {
                // .map paths are assembled by DrawUtil.loadMap; any other path is fetched as a
                // single image through the cache.
                if (imgPath.endsWith(".map")) {
                    this.contentImage = DrawUtil.loadMap(imgPath);
                } else {
                    this.contentImage = ResourceCache.loadImage(imgPath);
                }
            }
            String avPath = DrawUtil.getValue(chapter, "av");
            this.avPos = DrawUtil.readShorts(chapter, "avPos");
            if (avPath != null && !avPath.equals("") && avPath.endsWith(".av")) {
                this.avAnimation = new AnimPlayer();
                String imgDir = null;
                // 47 is the code of '/'. An AV inside a directory takes its images from a "pics"
                // folder beside it, e.g. "/av/ch1.av" gives "/av/pics", while a bare file name
                // passes null.
                if (avPath.indexOf(47) >= 0) {
                	imgDir = avPath.substring(0, avPath.lastIndexOf('/') + 1);
                	imgDir = imgDir + "pics";
                }
                this.avAnimation.load(avPath, imgDir, 0);
                // avPos needs at least two values, read as x then y.
                if (this.avPos != null) {
                    this.avAnimation.setPosition(this.avPos[0], this.avPos[1]);
                }
                this.avAnimation.setPriority(3);
            }
            value = DrawUtil.section(chapter, "content:", "contentEnd");
            short[] contentPos = DrawUtil.readShorts(chapter, "contentPos");
            this.nextScene = DrawUtil.readShorts(chapter, "nextScene");
            this.contentShowType = DrawUtil.getByte(chapter, "contentShowType");
            this.contentColor = DrawUtil.parseColor(DrawUtil.getValue(chapter, "contentColor"));
            // Display type 2 shows no text, so the box and lines stay unset and both paint and
            // onKey skip their text branches.
            if (this.contentShowType != 2) {
                if (contentPos != null) {
                    // Three or more values are taken as a full box. Two values give the top-left
                    // corner, mirror the left margin on the right and stop one font height above
                    // the bottom, e.g. a 240x320 screen, {12, 20} and font height 16 give {12, 20,
                    // 216, 284}.
                    if (contentPos.length > 2) {
                        this.contentBox = contentPos;
                    } else {
                        this.contentBox = new short[]{contentPos[0], contentPos[1], (short) (AppHost.instance.screenWidth - (contentPos[0] << 1)), (short) (AppHost.instance.screenHeight - DrawUtil.fontHeight - contentPos[1])};
                    }
                } else {
                    // Without contentPos the box uses 10-pixel margins and again leaves one font
                    // height free at the bottom.
                    this.contentBox = new short[]{10, 10, (short) (AppHost.instance.screenWidth - 20), (short) (AppHost.instance.screenHeight - DrawUtil.fontHeight - 10)};
                }
                // Text begins just below the visible area of the box, so it scrolls in from the
                // bottom.
                this.textY = (short) (this.contentBox[1] + this.contentBox[3]);
                this.contentLines = DrawUtil.wrapText(value, "\r\n", this.contentBox[2]);
            }
            if (this.otherMoveType == 3) {
                this.transition = new Transition();
                // Frame count scales with screen width: 50 frames at 240 pixels, 36 at 176 because
                // of integer division.
                final int frameCount = 50 * AppHost.instance.screenWidth / 240;
                this.transition.setup(0, 0, AppHost.instance.screenWidth, AppHost.instance.screenHeight, frameCount);
            }
            Main.midlet.playMusic(music, -1, Config.volume);
            return true;
        } else {
            if (Config.debug) {
                ResourceCache.clearAll();
            }
            return false;
        }
    }
    
    /**
     * x and y of the AV animation, read from avPos.
     */
    private short[] avPos;

    /**
     * Layers are drawn in a fixed order so later ones cover earlier ones: background fill,
     * scrolling image, white flashes, AV, title, text and hints, vignette or petals, then the
     * transition.
     */
    public final void paint(Graphics g) {
        g.setColor(this.bgColor);
        g.fillRect(0, 0, AppHost.instance.screenWidth, AppHost.instance.screenHeight);
        // With move type 1 the offset drops by 2 pixels on every even tick, about 1 pixel per
        // frame to the left.
        if ((AppHost.instance.tick % 2) == 0 && this.moveType == 1) {
            this.scrollX -= 2;
        }
        if (this.contentImage != null) {
            for (byte i = 0; i < 2; ++i) {
                // Copies repeat every two image widths, and move type 1 fills the gaps with
                // another copy one width later. Java's remainder keeps the sign of scrollX: width
                // 100 and scrollX -250 give -50, so copies land at -50 and 150, and the gap
                // fillers at 50 and 250.
                g.drawImage(this.contentImage, this.scrollX % (this.contentImage.getWidth() << 1) + (this.contentImage.getWidth() << 1) * i, 0, 20);
                if (this.moveType == 1) {
                	BorderDrawer.drawRegion(g, this.contentImage, 0, 0, this.contentImage.getWidth(), this.contentImage.getHeight(), 0, this.scrollX % (this.contentImage.getWidth() << 1) + this.contentImage.getWidth() + (this.contentImage.getWidth() << 1) * i, 0, 20);
                }
            }
        }
        if (this.otherMoveType == 3) {
            this.now = System.currentTimeMillis();
            // Each cycle flashes white three times, at 3000-3100, 3200-3300 and 3400-3500 ms after
            // lastFlashTime, then restarts once 3500 ms have passed. lastFlashTime starts at 0, so
            // the first paint only resets it.
            if (this.now - this.lastFlashTime > 3000L && this.now - this.lastFlashTime < 3100L) {
                g.setColor(16777215);
                g.fillRect(0, 0, AppHost.instance.screenWidth, AppHost.instance.screenHeight);
            } else if (this.now - this.lastFlashTime >= 3200L && this.now - this.lastFlashTime < 3300L) {
                g.setColor(16777215);
                g.fillRect(0, 0, AppHost.instance.screenWidth, AppHost.instance.screenHeight);
            } else if (this.now - this.lastFlashTime >= 3400L && this.now - this.lastFlashTime < 3500L) {
                g.setColor(16777215);
                g.fillRect(0, 0, AppHost.instance.screenWidth, AppHost.instance.screenHeight);
            } else if (this.now - this.lastFlashTime >= 3500L) {
                this.lastFlashTime = this.now;
            }
        }
        if (this.avAnimation != null) {
            this.avAnimation.paint(g);
            // The animation steps one frame on every second tick.
            if (AppHost.instance.tick % 2 == 0) {
                this.avAnimation.advance(true);
            }
        }
        if (this.titleImageData != null) {
            // Decoding happens once; later frames reuse the stored Image.
            if (this.titleImage == null) {
                this.titleImage = Image.createImage(this.titleImageData, 0, this.titleImageData.length);
            }
            g.drawImage(this.titleImage, AppHost.instance.screenWidth / 2, this.titleY, 17);
            // Clearing the flag here lets the text draw in this same frame.
            this.waitingForImage = false;
        }
        // Text and hints appear when there is no title image or the title image has already been
        // drawn, and never for display type 2.
        if ((this.titleImageData != null && !this.waitingForImage || this.titleImageData == null) && this.contentShowType != 2) {
            if (this.contentShowType == 1) {
                if (this.contentLines != null && this.contentBox != null) {
                    // Holding key 6 or 8 raises the scroll speed from 1 to 6 pixels per even tick.
                    if (DrawUtil.isKeyDown(AppHost.instance.keys, 6) || DrawUtil.isKeyDown(AppHost.instance.keys, 8)) {
                        this.scrollExtra = 5;
                    } else {
                        this.scrollExtra = 0;
                    }
                    g.setClip(this.contentBox[0] - 5, this.contentBox[1], this.contentBox[2] + 10, this.contentBox[3]);
                    short contentHeight = 0;
                    g.setColor(this.contentColor);
                    for (int i = 0; this.contentLines != null && i < this.contentLines.length; ++i) {
                        // contentHeight equals i times the line height, so this checks whether
                        // line i lies within one line height of the box; lines further out are
                        // skipped but still counted.
                        if (contentHeight + this.textY > this.contentBox[1] - (DrawUtil.fontHeight + 2) && contentHeight + this.textY < this.contentBox[1] + this.contentBox[3] + (DrawUtil.fontHeight + 2)) {
                            if (Config.useShadowText) {
                                DrawUtil.drawShadowText(g, this.contentLines[i], this.contentBox[0], this.textY + (DrawUtil.fontHeight + 2) * i, this.textColor, this.textShadowColor, 20);
                            } else {
                                g.drawString(this.contentLines[i], this.contentBox[0], this.textY + (DrawUtil.fontHeight + 2) * i, 20);
                            }
                        }
                        contentHeight += DrawUtil.fontHeight + 2;
                    }
                    // The clip is reset to the full screen so the hints below can draw outside the
                    // box.
                    g.setClip(0, 0, AppHost.instance.screenWidth, AppHost.instance.screenHeight);
                    if (AppHost.instance.tick % 2 == 0) {
                        this.textY = (short) (this.textY - (this.scrollStep + this.scrollExtra));
                    }
                    // Once the last line has passed the top of the box, meaning textY is below the
                    // top minus the height of all lines, the continue prompt replaces the skip
                    // hint. E.g. top 10, 20 lines and font height 16 give a threshold of -350;
                    // onKey uses the same test.
                    if (this.textY < this.contentBox[1] - this.contentLines.length * (DrawUtil.fontHeight + 2)) {
                        DrawUtil.drawShadowText(g, "按确定键继续", AppHost.instance.getWidth() / 2, AppHost.instance.getHeight() - 2, 16731392, 16777215, 33);
                    } else {
                        DrawUtil.drawShadowText(g, "跳过", AppHost.instance.getWidth() - 2, AppHost.instance.getHeight() - 2, 16731392, 16777215, 40);
                    }
                }
            } else {
                // Display types other than 1 and 2 show only the skip hint, with no text.
                DrawUtil.drawShadowText(g, "跳过", AppHost.instance.getWidth() - 2, AppHost.instance.getHeight() - 2, 16731392, 16777215, 40);
            }
        }
        // Overlay effects are drawn after the text so they cover it.
        if (this.otherMoveType == 1) {
            EffectUtil.drawVignette(g, -5, -5, AppHost.instance.screenWidth + 10, AppHost.instance.screenHeight + 10, 40, 1, 2);
        } else if (this.otherMoveType == 2) {
            GameMenu.drawPetals(g, 0, 0, AppHost.instance.screenWidth, AppHost.instance.screenHeight);
        }
        if (this.transition != null && this.otherMoveType == 3) {
            this.transition.draw(g);
        }
    }

    /**
     * 处理按键，按确定键结束章节。
     * @param key 按键代码
     */
    public final void onKey(int key) {
        // Display type 2, and any type other than 1, finishes only on CANCEL. Type 1 also finishes
        // on key 8, but only after the text has scrolled fully out, by the same threshold paint
        // uses.
        if (this.contentShowType == 2) {
            if (key == KeyCodes.CANCEL) {
                finish();
            }
        } else if (this.contentShowType == 1) {
            // Without lines or a box, type 1 ignores all keys.
            if (this.contentLines != null && this.contentBox != null) {
                if (key == 8) {
                    if (this.textY < this.contentBox[1] - this.contentLines.length * (DrawUtil.fontHeight + 2)) {
                    	finish();
                    }
                } else if (key == KeyCodes.CANCEL) {
                    finish();
                }
            }
        } else if (key == KeyCodes.CANCEL) {
            finish();
        }
    }

    /**
     * 场景结束, 根据场景结尾的nextScene参数跳转到章节后或者场景的某个章节
     */
    private void finish() {
        // nextScene[0] chooses the route. Value 1 jumps to the target in entries 1 and 2 and
        // clears the game screen's pending scene, 2 opens the scene in entry 1, and other values
        // navigate nowhere. Without nextScene only the panel mode is reset. Effects and petals are
        // stopped on every path.
        if (this.nextScene != null) {
            if (this.nextScene[0] == 1) {
                jumpToNextScene();
                AppHost.instance.gameScreen.pendingScene = null;
            } else if (this.nextScene[0] == 2) {
                AppHost.instance.gameScreen.openScene((byte) this.nextScene[1]);
            }
        } else {
            jumpToNextScene();
        }
        EffectUtil.stopAll();
        GameMenu.clearPetals();
        if (Config.debug) {
            ResourceCache.clearAll();
        }
    }
    /** 在章节结束后切换到nextScene指定的场景和章节 */
    private void jumpToNextScene() {
        // Needs three values, e.g. {1, 5, 2} sets skipNext and calls openSceneAt(5, 2). Shorter
        // arrays skip the jump but still reset the panel.
        if (this.nextScene != null && this.nextScene.length >= 3) {
            AppHost.instance.gameScreen.skipNext = true;
            AppHost.instance.gameScreen.openSceneAt(this.nextScene[1], (byte) this.nextScene[2]);
        }
        if (AppHost.instance.gameScreen.panel != null) {
            AppHost.instance.gameScreen.panel.setMode(0);
        }
    }

}
