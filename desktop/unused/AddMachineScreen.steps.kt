// AddMachineScreen's steps as first written, against a MachineDesk API that does not exist
// (setAddName, setAddMode, setAddFolder, startPairing, waitForDevice, setPairingCode, finishAdd,
// confirmAdd, MachineAdd.unlock). The screen now joins AddMachineContent, AddMachineCardLambda and
// AddMachineStatusLambda, which use the real one.
            AddStep.FORM -> VCard {
                Text(
                    "Name the machine, choose how it reads and the one " +
                        "folder it may read, then start pairing.",
                    color = Lp.muted,
                    style = MaterialTheme.typography.bodySmall)
                TextFieldRow(
                    label = "Machine name", value = a.name,
                    placeholder = "My laptop",
                    onValueChange = { d.setAddName(it) }, first = true)
                Picker(LpIcons.shield, modeWords(a.mode),
                    "When it reads", listOf(
                        MenuItem(LpIcons.shield, ASK,
                            "A question on your screen each time") { d.setAddMode("ask") },
                        MenuItem(LpIcons.unlock, ALLOW,
                            "No question; for low-value things") { d.setAddMode("allow") },
                    ))
                val un = a.unlock
                // the folder choice appears only while an unlock is present
                if (un != null) {
                    Text("The folder the machine reads",
                        color = Lp.faint,
                        style = MaterialTheme.typography.labelLarge)
                    if (folders.isEmpty()) {
                        Note("There is no folder to read yet", LpIcons.infoCircle)
                    } else folders.forEachIndexed { i, folder ->
                        MenuOption(
                            icon = LpIcons.folder, title = folder.value, subtitle = null,
                            variant = if (un.folder == folder.key) PillStyle.PRIMARY
                                else PillStyle.SECONDARY,
                            first = i == 0,
                        ) { d.setAddFolder(folder.key) }
                    }
                }
                ButtonRow(listOf(
                    Btn("Start pairing", LpIcons.arrowRight, PillStyle.POSITIVE, true) {
                        d.startPairing(m, v)
                    },
                ))
            }

            AddStep.WAITING -> {
                // keyed on the code, so each edit cancels the previous wait and starts a new one
                LaunchedEffect(a.code) { d.waitForDevice(m, v, a) }
                VCard {
                    Text("On the machine you are setting up, open the vault app " +
                        "and choose \u201CSet up on the same computer\u201D. " +
                        "Then enter the pairing code it shows.",
                        color = Lp.muted,
                        style = MaterialTheme.typography.bodySmall)
                    TextFieldRow(
                        label = "Pairing code", value = a.code,
                        placeholder = "IEAI-9XLV2",
                        onValueChange = { d.setPairingCode(it) }, first = true)
                    ButtonRow(listOf(
                        Btn("Next", LpIcons.arrowRight, PillStyle.POSITIVE,
                            enabled = a.code.isNotBlank()) { d.finishAdd(m) },
                    ))
                }
                StatusCard(Tone.PLAIN, "Waiting for the machine",
                    "This page goes on by itself once it has paired.",
                    LpIcons.clock)
            }

            AddStep.CHECK -> {
                val f = a.found
                // with nothing found, this step shows an empty page
                if (f != null) StatusCard(Tone.WARN,
                    "Does the machine show this?",
                    "Only say yes if it shows the same words.",
                    LpIcons.shield) {
                    // the code is shown as the words the user compares with the machine's screen
                    Text(a.code, color = Lp.strong, fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodyLarge)
                    ButtonRow(listOf(
                        Btn("Yes", LpIcons.arrowRight, PillStyle.POSITIVE, true) {
                            // confirms the found machine captured when this card was drawn
                            d.confirmAdd(m, v, f)
                        },
                        Btn("No", LpIcons.arrowLeft, PillStyle.DANGER, true) {
                            d.cancelAdd(v)
                        },
                    ))
                }
            }
