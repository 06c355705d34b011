/*
 * Plays game audio on its own thread and keeps the music and effects switches in a record store
 * named sound. The constructor registers itself as the shared instance, restores both switches
 * from record 1 and fills a ten-slot ring of SoundEvent objects; the thread must then be started
 * for any queued sound to be heard. playEffect writes a code into the ring through enqueueSound,
 * and run reads it back, playing a tone for codes 10 and up or starting a prefetched Player for
 * lower codes. loadPlayers creates players on demand, and closePlayers releases them. During
 * connected play, playEffect also sets bits in effectMask, which getEffects reads and resetEffects
 * clears.
 */
package cc.jmap.btgames.jump;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * 音效管理器：管理 BGM、音效播放與開關狀態的儲存
 */
public final class SoundManager extends Thread {
    // 音效播放器
    private static Player gameStartPlayer; // 遊戲進入音效
    /**
     * Set by loadPlayers to loop forever, so once started it keeps playing until stopTrack(1) or a
     * code 2 event stops it.
     */
    private static Player bgmPlayer; // BGM播放器
    private static Player gameOverPlayer; // 遊戲結束音效

    private static Player startPlayer; // 啟動音效播放器

    /**
     * This and the next five players serve codes 4 through 9 in declaration order; they are
     * created by loadPlayers and started by run only while sfxOn is true.
     */
    private static Player ballPassPlayer;

    private static Player ballEatPlayer;

    private static Player ballDropPlayer;

    private static Player ballEatDeadPlayer;

    private static Player ballSpringPlayer;
    
    private static Player stageClearPlayer;
    // 音效開關（預設音樂開、音效開）
    public static boolean musicOn = true;
    /**
     * The constructor overwrites both switches from record 1, where a stored byte of 1 means on
     * and any other value means off.
     */
    public static boolean sfxOn   = true;

    /**
     * Set by the constructor. playEffect calls through it without a null check and catches the
     * resulting exception, so before construction nothing is queued and no effect bit is set.
     */
    private static SoundManager instance = null; // 音效管理器實例
    private boolean running = true;                   // 播放緒運作旗標

    // 音效事件佇列（最多 10 個事件）
    private volatile int writeIndex = 0; // 寫入索引
    private int readIndex = 0; // 讀取索引
    private SoundEvent[] events = new SoundEvent[10];

    // 效果旗標與資料緩衝
    private static int effectMask = 0;
    /**
     * Byte 0 holds the music switch and byte 1 the effects switch, each 1 for on and 0 for off;
     * saveData stores these two bytes as record 1.
     */
    private static byte[] soundData = new byte[2];

    /**
     * 重置效果（將旗標清零）
     */
    public static void resetEffects() {
        // 將效果旗標重設為 0
        effectMask = 0;
    }

    /**
     * 取得目前效果旗標
     *
     * @return 效果旗標的 int 值
     */
    public static final int getEffects() {
        // 回傳目前的效果旗標
        return effectMask;
    }

    /**
     * 建構子，初始化音效管理器、讀取音效開關狀態
     */
    public SoundManager() {
        // 設定本類別實例為單例
        instance = this;

        // 輸出除錯資訊
        System.out.println("restoreData");
        // If record 1 is missing or has fewer than two bytes, the catch closes the store if it is
        // still open, ignoring any close error, and saveData then creates the record from the
        // current switches, which keep their default of on.
        RecordStore recordStore = null;
        try {
            // 打開名為 "sound" 的紀錄儲存庫
            recordStore = RecordStore.openRecordStore("sound", true);

            // 從第一筆紀錄讀取音效狀態
            byte[] data = recordStore.getRecord(1);
            recordStore.closeRecordStore();

            // 將讀到的狀態寫入 soundData 陣列
            soundData[0] = data[0];
            soundData[1] = data[1];

            // 輸出音效狀態
            System.out.println("restoreData() data[0]:" + soundData[0]
                    + "/data[1]:" + soundData[1]);

            // 根據紀錄更新音效開關旗標
            musicOn = soundData[0] == 1; // 音樂開關
            sfxOn = soundData[1] == 1; // 音效開關
        } catch (Exception exception) {
            // 若讀取失敗，輸出錯誤並儲存目前狀態
            exception.printStackTrace();
            try {
                // Closes the store when reading record 1 failed while it was open.
                if (recordStore != null) recordStore.closeRecordStore();
            } catch (Exception closeError) {
            }
            saveData();
        }
        // 輸出除錯資訊
        System.out.println("restoreData #N");

        // 初始化音效事件佇列，每個事件一個 SoundEvent 物件
        for (int i = 0; i < 10; ++i) {
            // Slots are allocated once here and reused afterwards; enqueueSound only rewrites
            // their code.
            this.events[i] = new SoundEvent(this);
        }
    }

    /**
     * 執行緒主體，負責持續處理音效播放事件
     */
    public final void run() {
        // Polls instead of waiting: when nothing is pending it sleeps 30 ms and checks again, so a
        // queued sound can start up to about 30 ms late.
        while (this.running) {
            try {
                // 如果有新的事件待處理（寫入索引大於讀取索引）
                if (this.writeIndex > this.readIndex) {

                    // 從事件佇列中取得 SoundEvent 物件
                    SoundEvent soundEvent = this.events[this.readIndex++ % 10];
                    // Codes 10 to 17 select the notes below, and any higher code falls to the
                    // default note. Tones play for 200 ms at volume 100 whatever sfxOn is set to.
                    if (soundEvent.code >= 10) {
                        // 事件代碼大於等於10時播放單音
                        int tone = soundEvent.code - 10; // 取得音符索引

                        try {
                            // 根據音符索引播放不同音高的音效
                            byte note;
                            switch (tone) {
                                case 0:
                                    note = 72; // C5
                                    break;
                                case 1:
                                    note = 74; // D5
                                    break;
                                case 2:
                                    note = 76; // E5
                                    break;
                                case 3:
                                    note = 77; // F5
                                    break;
                                case 4:
                                    note = 79; // G5
                                    break;
                                case 5:
                                    note = 81; // A5
                                    break;
                                case 6:
                                    note = 83; // B5
                                    break;
                                case 7:
                                    note = 84; // C6
                                    break;
                                default:
                                    note = 72; // 預設為 C5
                                    break;
                            }

                            // 播放音符音效
                            Manager.playTone(note, 200, 100);
                        } catch (MediaException mediaException) {
                            // 捕捉播放音效時的錯誤並輸出錯誤訊息
                            mediaException.printStackTrace();
                        }
                        // Skips loadPlayers and all player handling, so a tone event never
                        // triggers resource loading.
                        continue;
                    }
                    int code = soundEvent.code;
                    try {
                        // Called for every file event; after the first call it only retries
                        // players that are still null.
                        loadPlayers(); // 載入尚未載入的音效播放器

                        // The BGM depends only on musicOn and is rewound first, so it always
                        // restarts from the beginning.
                        if (code == 1) { // 1 為 BGM
                            if (bgmPlayer != null && musicOn) {
                                bgmPlayer.setMediaTime(0);
                                bgmPlayer.start();
                            }
                        }

                        // 播放 SFX 事件
                        if (sfxOn) {
                            // Code 0 starts gameStartPlayer only if playGameStart has already
                            // created it, because loadPlayers never loads that player.
                            if (code == 0) { // 進入遊戲音效
                                if (gameStartPlayer != null) {
                                    gameStartPlayer.start();
                                }
                            } else if (code == 2) { // 遊戲結束音效
                                // The game-over sound is rewound before each play. The BGM is
                                // stopped here, and stopped again by the check below, which runs
                                // even when sfxOn is false.
                                if (gameOverPlayer != null) {
                                    gameOverPlayer.setMediaTime(0);
                                    gameOverPlayer.start();
                                    if (bgmPlayer != null) {
                                        bgmPlayer.stop();
                                    }
                                }
                            } else if (code == 3) { // 啟動音效
                                if (startPlayer != null) {
                                    startPlayer.start();
                                }
                            } else if (code == 4) {
                                if (ballPassPlayer != null) {
                                    ballPassPlayer.start();
                                }
                            } else if (code == 5) {
                                if (ballEatPlayer != null) {
                                    ballEatPlayer.start();
                                }
                            } else if (code == 6) {
                                if (ballDropPlayer != null) {
                                    ballDropPlayer.start();
                                }
                            } else if (code == 7) {
                                if (ballEatDeadPlayer != null) {
                                    ballEatDeadPlayer.start();
                                }
                            } else if (code == 8) {
                                if (ballSpringPlayer != null) {
                                    ballSpringPlayer.start();
                                }
                            } else if (code == 9) {
                                if (stageClearPlayer != null) {
                                    stageClearPlayer.start();
                                }
                            }
                        }
                        if (code == 2) { // 遊戲結束時如有代碼為 2，也停 BGM
                            if (bgmPlayer != null) {
                                bgmPlayer.stop();
                            }
                        }
                    } catch (Exception e) {
                        // A failure on one event is printed, and the loop moves on to the next
                        // event.
                        e.printStackTrace();
                    }
                } else {
                    // 如果沒有新事件，則休眠一段時間再檢查
                    try {
                        Thread.sleep(30L);
                    } catch (InterruptedException interruptedException) {
                    }

                }
            } catch (IllegalMonitorStateException illegalMonitorStateException) {
            }
        }
    }

    /**
     * 非同步播放音效（將事件加入佇列）
     *
     * @param soundCode    要播放的音效代碼
     * @param force        未使用
     */
    private synchronized void enqueueSound(int soundCode, boolean force) {
        // 取得新的 SoundEvent 物件，並設定其代碼
        // The code is written before the index moves on, so run never reads a slot early.
        SoundEvent soundEvent = this.events[this.writeIndex % 10];
        soundEvent.code = soundCode;
        this.writeIndex++;
    }

    /**
     * 切換音樂開關狀態，並更新對應音效
     */
    public static void toggleMusic() {
        // Turning music on goes through the event queue, so the BGM starts on the sound thread;
        // turning it off stops the player directly on the caller's thread. In both cases the new
        // state is saved at once.
        if (musicOn) {
            musicOn = false;
            stopTrack(1);
        } else {
            musicOn = true;
            playEffect(1);
        }
        saveData();
    }

    /**
     * 切換音效開關狀態，並更新對應音效
     */
    public static void toggleSfx() {
        // Only flips the flag and saves it; any effect already playing is not stopped.
        if (sfxOn) {
            sfxOn = false;
        } else {
            sfxOn = true;
        }
        saveData();
    }

    /**
     * 播放 BGM
     */
    public static void playBgm() {
        // Does nothing before the manager is constructed, instead of reaching playEffect with no
        // instance.
        if (instance != null) {
            // 播放 BGM（若音樂開關開啟）
            if (musicOn) {
                playEffect(1);
            }
        }
    }
    
    /**
     * 停止 BGM 與遊戲結束音效
     */
    public static void stopBgmAndGameOver() {
        if (instance != null) {
            stopTrack(1); // 停止 BGM
            stopTrack(2); // 停止遊戲結束音效
        }
    }    
    
    /**
     * 載入所有音效播放器（僅載入一次，未載入時會初始化）
     */
    public static synchronized void loadPlayers() {
        // 若尚未載入 bgmPlayer，才進行載入
        if (bgmPlayer == null) {
            // synchronized, so the sound thread and a caller of stopTrack cannot both create the
            // same player. Each player is built only while its field is null and stays null if
            // loading fails, so the next call tries again. Only the BGM is set to loop, and
            // gameStartPlayer is not loaded here.
            try {
                // 從資源載入 BGM mp3 檔案
                InputStream inputStream = BallJumpMidlet.instance.getClass().getResourceAsStream("/sounds/miluegg_para_bgm.mp3");
                
                bgmPlayer = Manager.createPlayer(inputStream, "audio/mpeg");
                // 預設無限循環播放
                bgmPlayer.setLoopCount(-1);
                // Realizing and prefetching at load time means a later start only has to begin
                // playback.
                bgmPlayer.realize();
                bgmPlayer.prefetch();
            } catch (Exception exception) {
                // 忽略載入失敗
            }
        }
        // 若尚未載入 gameOverPlayer，才進行載入
        if (gameOverPlayer == null) {
            try {
                // 從資源載入遊戲結束 mp3 檔案
                InputStream inputStream = BallJumpMidlet.instance.getClass().getResourceAsStream("/sounds/miluegg_para_gameover.mp3");
                gameOverPlayer = Manager.createPlayer(inputStream, "audio/mpeg");
                gameOverPlayer.realize();
                gameOverPlayer.prefetch();
            } catch (Exception exception) {
                // 忽略載入失敗
            }
        }
        if (startPlayer == null) {
            try {
                InputStream startStream = BallJumpMidlet.instance.getClass().getResourceAsStream("/sounds/ball_Start.mp3");
                startPlayer = Manager.createPlayer(startStream, "audio/mpeg");
                startPlayer.realize();
                startPlayer.prefetch();
            } catch (Exception exception) {
                // 忽略載入失敗
            }
        }        
        if (ballPassPlayer == null) {
            try {
                InputStream startStream = BallJumpMidlet.instance.getClass().getResourceAsStream("/sounds/ball_pass.mp3");
                ballPassPlayer = Manager.createPlayer(startStream, "audio/mpeg");
                ballPassPlayer.realize();
                ballPassPlayer.prefetch();
            } catch (Exception exception) {
                // 忽略載入失敗
            }
        }  
        if (ballEatPlayer == null) {
            try {
                InputStream startStream = BallJumpMidlet.instance.getClass().getResourceAsStream("/sounds/ball_eat.mp3");
                ballEatPlayer = Manager.createPlayer(startStream, "audio/mpeg");
                ballEatPlayer.realize();
                ballEatPlayer.prefetch();
            } catch (Exception exception) {
                // 忽略載入失敗
            }
        }         
        if (ballDropPlayer == null) {
            try {
                InputStream startStream = BallJumpMidlet.instance.getClass().getResourceAsStream("/sounds/ball_dropdead.mp3");
                ballDropPlayer = Manager.createPlayer(startStream, "audio/mpeg");
                ballDropPlayer.realize();
                ballDropPlayer.prefetch();
            } catch (Exception exception) {
                // 忽略載入失敗
            }
        }    
        
        if (ballEatDeadPlayer == null) {
            try {
                InputStream startStream = BallJumpMidlet.instance.getClass().getResourceAsStream("/sounds/ball_eatdead.mp3");
                ballEatDeadPlayer = Manager.createPlayer(startStream, "audio/mpeg");
                ballEatDeadPlayer.realize();
                ballEatDeadPlayer.prefetch();
            } catch (Exception exception) {
                // 忽略載入失敗
            }
        }          
        
        if (ballSpringPlayer == null) {
            try {
                InputStream startStream = BallJumpMidlet.instance.getClass().getResourceAsStream("/sounds/ball_spring.mp3");
                ballSpringPlayer = Manager.createPlayer(startStream, "audio/mpeg");
                ballSpringPlayer.realize();
                ballSpringPlayer.prefetch();
            } catch (Exception exception) {
                // 忽略載入失敗
            }
        }         
        
        if (stageClearPlayer == null) {
            try {
                InputStream startStream = BallJumpMidlet.instance.getClass().getResourceAsStream("/sounds/ball_stageclear.mp3");
                stageClearPlayer = Manager.createPlayer(startStream, "audio/mpeg");
                stageClearPlayer.realize();
                stageClearPlayer.prefetch();
            } catch (Exception exception) {
                // 忽略載入失敗
            }
        }          
    }

    /**
     * 關閉所有已載入的音效播放器
     */
    public static void closePlayers() {
        // A single try covers every close, so an exception from one player ends the method and
        // leaves the later players open. The fields keep their references afterwards, so
        // loadPlayers treats closed players as already loaded.
        try {
            if (gameStartPlayer != null) {
                gameStartPlayer.close();
            }
            if (bgmPlayer != null) {
                bgmPlayer.close();
            }
            if (gameOverPlayer != null) {
                gameOverPlayer.close();
            }
            if (startPlayer != null) {
                startPlayer.close();
            }
            if (ballPassPlayer != null) {
                ballPassPlayer.close();
            }
            if (ballEatPlayer != null) {
                ballEatPlayer.close();
            }
            if (ballDropPlayer != null) {
                ballDropPlayer.close();
            }
            if (ballEatDeadPlayer != null) {
                ballEatDeadPlayer.close();
            }
            if (ballSpringPlayer != null) {
                ballSpringPlayer.close();
            }
            if (stageClearPlayer != null) {
                stageClearPlayer.close();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * 停止指定音軌
     *
     * @param trackIndex 音軌索引（0~9，與播放的音效代碼相同）
     */
    public static void stopTrack(int trackIndex) {
        try {
            // Loading happens first, so a stop request can trigger resource loading on the
            // caller's thread; an index outside 0 to 9 stops nothing.
            loadPlayers(); // 載入所有音效資源

            // 停止遊戲進入音軌
            if (trackIndex == 0 && gameStartPlayer != null) {
                gameStartPlayer.stop();
            }
            // 停止 BGM 音軌
            if (trackIndex == 1 && bgmPlayer != null) {
                bgmPlayer.stop();
            }
            // 停止遊戲結束音軌
            if (trackIndex == 2 && gameOverPlayer != null) {
                gameOverPlayer.stop();
            }
            // 停止啟動音軌
            if (trackIndex == 3 && startPlayer != null) {
                startPlayer.stop();
            }
            if (trackIndex == 4 && ballPassPlayer != null) {
                ballPassPlayer.stop();
            }
            if (trackIndex == 5 && ballEatPlayer != null) {
                ballEatPlayer.stop();
            }
            if (trackIndex == 6 && ballDropPlayer != null) {
                ballDropPlayer.stop();
            }
            if (trackIndex == 7 && ballEatDeadPlayer != null) {
                ballEatDeadPlayer.stop();
            }
            if (trackIndex == 8 && ballSpringPlayer != null) {
                ballSpringPlayer.stop();
            }
            if (trackIndex == 9 && stageClearPlayer != null) {
                stageClearPlayer.stop();
            }
            
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * 播放音效（小於10為音效檔事件，10以上為單音事件）
     *
     * @param audioCode 音效代碼
     */
    public static void playEffect(int audioCode) {
        try {
            // Every code is queued first. effectMask changes only in a non-zero game mode while
            // connected and GameLogic.state is 1: codes 3 to 8 set bits 1, 2, 4, 8, 16 and 32 in
            // that order, so code 5 followed by code 8 leaves the mask at 36. Codes 0 to 2, 9 and
            // 10 and up set no bit.
            instance.enqueueSound(audioCode, true);

            // 連線遊戲進行中時記錄音效旗標
            if (GameLogic.gameMode != 0 && MessageHandler.connected && GameLogic.state == 1) {
                if (audioCode == 3) {
                    effectMask |= 1;
                    return;
                }

                if (audioCode == 4) {
                    effectMask |= 2;
                    return;
                }

                if (audioCode == 5) {
                    effectMask |= 4;
                    return;
                }

                if (audioCode == 6) {
                    effectMask |= 8;
                    return;
                }

                if (audioCode == 7) {
                    effectMask |= 16;
                    return;
                }
                
                if(audioCode == 8){
                    effectMask |= 0x20; 
                    return;
                }

            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * 播放遊戲開始音效
     */
    public static void playGameStart() {
        // 若 gameStartPlayer 尚未載入才進行
        if (gameStartPlayer == null) {
            // The player is started immediately after its first successful creation, and later
            // calls find the field set and return. This path bypasses the queue and ignores sfxOn,
            // whereas code 0 in run replays the player only when sfxOn is true.
            try {
                // 從資源載入 gamestart mp3 檔案
                InputStream inputStream = BallJumpMidlet.instance.getClass().getResourceAsStream("/sounds/game_start.mp3");
                gameStartPlayer = Manager.createPlayer(inputStream, "audio/mpeg");
                gameStartPlayer.realize();
                gameStartPlayer.prefetch();
                gameStartPlayer.start();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * 將目前音效開關狀態儲存到紀錄儲存庫
     */
    private static void saveData() {
        // 保存音效開關狀態
        System.out.println("saveData");
        // Store failures are printed and not rethrown, so callers such as the toggles keep the new
        // in-memory switches even if they were not saved.
        soundData[0] = (byte) (musicOn ? 1 : 0);
        soundData[1] = (byte) (sfxOn ? 1 : 0);
        RecordStore recordStore = null;
        try {
            // 打開名為 "sound" 的紀錄儲存庫
            recordStore = RecordStore.openRecordStore("sound", true);
            // Record IDs start at 1, so a next ID of 1 means the store is empty and the bytes are
            // added as record 1; otherwise record 1 is overwritten.
            if (recordStore.getNextRecordID() == 1) {
                // 若沒有紀錄則新增
                recordStore.addRecord(soundData, 0, soundData.length);
                System.out.println("saveData #1");
            } else {
                // 否則覆寫第一筆紀錄
                recordStore.setRecord(1, soundData, 0, soundData.length);
                System.out.println("saveData #1B");
            }
            System.out.println("saveData #2");
        } catch (RecordStoreFullException recordStoreFullException) {
            recordStoreFullException.printStackTrace();
        } catch (RecordStoreNotFoundException recordStoreNotFoundException) {
            recordStoreNotFoundException.printStackTrace();
        } catch (RecordStoreException recordStoreException) {
            recordStoreException.printStackTrace();
        } finally {
            // Closed here, so a failed write does not leave the store open.
            try {
                if (recordStore != null) recordStore.closeRecordStore();
            } catch (RecordStoreException closeError) {
                closeError.printStackTrace();
            }
        }
        System.out.println("saveData #N");
    }
}
