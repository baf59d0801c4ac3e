package ai.rentafen.app

/** The signing stages, each with its string key. */
enum class EsignStage(val key: String) { LOADING("loading"), REFUSED("refused"), READ("read"), CONSENT("consent"), SIGN("sign"), RESULT("result") }
