/*
 * Roles a family member can hold; PetSpineStore stores a role by its name and gives medical and
 * billing access to ADMIN and MEMBER only.
 */
package com.ralrorix.petinfohelper.data

enum class FamilyRole { ADMIN, MEMBER, WALKER, BOARDER }
