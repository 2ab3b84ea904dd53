/*
 * Callback receiving the login type when an alternative login is clicked.
 */
package cn.raltania.uni_plugin_verify

interface OtherLoginCallBack {
    /**
     * 其他登录方式点击回调
     */
    fun onClickPhoneLogin(type: Int)
}
