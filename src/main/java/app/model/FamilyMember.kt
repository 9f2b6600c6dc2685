/*
 * Holds a family member's optional name and phone, plus an integer id.
 */
package app.model

data class FamilyMember(
    var name: String? = null,
    var phone: String? = null,
    val id: Int = 0
)
