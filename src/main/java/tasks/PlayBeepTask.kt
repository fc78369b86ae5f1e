package tasks

typealias PlayBeepTask = sound.SoundTask
