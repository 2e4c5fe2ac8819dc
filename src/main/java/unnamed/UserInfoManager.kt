package unnamed

/** The signed-in user's profile, kept in the local store. */
class UserInfoManager private constructor() {
    val nickName: String get() = SpHelper.getString("KEY_USER_NICK_NAME", "")
    val avatar: String get() = SpHelper.getString("KEY_USER_AVATAR", "")

    companion object {
        private val instance = UserInfoManager()

        fun getInstance() = instance
    }
}
