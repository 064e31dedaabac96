package vip.goldclaw.clawdesk.recording

/** 一个录音片:seq 单调递增,data 为 16k 16bit 小端 PCM 字节;由 [LivePartSlicer] 产出。 */
class LivePart(val seq: Int, val data: ByteArray)
