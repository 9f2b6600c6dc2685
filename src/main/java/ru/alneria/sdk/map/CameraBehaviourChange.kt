package ru.alneria.sdk.map

/**
 * Изменение поведения камеры.
 *
 * @property newBehaviour новое поведение камеры [CameraBehaviour].
 *
 * @property changeReason причина изменения поведения камеры [CameraBehaviourChangeReason].
 */
data class CameraBehaviourChange (
    val newBehaviour: CameraBehaviour,
    val changeReason: CameraBehaviourChangeReason = CameraBehaviourChangeReason.APPLICATION
) {
    /**
     * Empty companion lets other files attach static-style extension functions to this type.
     */
    companion object
}
