package ai.rentafen.app

/** What the reader pane is currently showing. */
enum class DocStage { LOADING, READY, REFUSED, STEP_UP, ERROR }
