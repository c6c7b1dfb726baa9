package com.drademex.app.executor

/** The input types a flow may declare. */
enum class InputType(val kind: ScreenTemplate.Kind?) {
    PHONE(ScreenTemplate.Kind.PHONE),
    AMOUNT(ScreenTemplate.Kind.MONEY),
    TEXT(ScreenTemplate.Kind.TEXT),
    /* No kind: there is nothing on screen to compare a PIN with. */
    PIN(null),
    OTHER(null);

    /* A field inside this input. `phone.network` is text though `phone` is a
       number. */
    fun kindOf(field: String?): ScreenTemplate.Kind? = when {
        // A field other than PHONE's number or network has no kind.
        field == null -> kind
        this == PHONE && field == "number" -> ScreenTemplate.Kind.PHONE
        this == PHONE && field == "network" -> ScreenTemplate.Kind.TEXT
        else -> null
    }

    companion object {
        /**
         * Unknown ids become OTHER instead of failing, and several ids share TEXT.
         */
        fun of(id: String): InputType = when (id) {
            "phone" -> PHONE
            "amount" -> AMOUNT
            "text", "digits", "name", "choice" -> TEXT
            "pin" -> PIN
            else -> OTHER
        }
    }
}
