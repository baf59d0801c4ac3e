package ai.rentafen.app.desktop

// Names of the fake switches.
internal val FAKE_SWITCHES = setOf(
    "stage", "fee", "agreement", "operator_pay", "flightday",
    "choose", "secure", "signing", "refund", "help", "call")
