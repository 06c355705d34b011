/*
 * A reusable slot holding one sound code in SoundManager's event ring.
 */
package cc.jmap.btgames.jump;

/**
 * 音效事件類別，代表要播放的單一音效
 */
final class SoundEvent {
    /** 音效代碼 */
    public int code = 0;

    public SoundEvent(SoundManager owner) {}
}
