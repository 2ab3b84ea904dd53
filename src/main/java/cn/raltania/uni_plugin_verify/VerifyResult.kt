/*
 * Holds an SDK status code and its result text for the JS callbacks.
 */
package cn.raltania.uni_plugin_verify

class VerifyResult(var code:Int, var result:String) {
}
