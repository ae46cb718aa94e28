/*
 * Hosts Home and Settings under a bottom navigation bar and switches between them by a saved tab
 * index. It loads the stored on/off switch before the first composition.
 */
package com.peltenex.whatsappapi

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.peltenex.whatsappapi.ui.HomeScreen
import com.peltenex.whatsappapi.ui.SettingsScreen

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reads the stored switch so Home opens with it.
        AppEnableStore.isEnabled(this)
        setContent {
            MaterialTheme {
                // rememberSaveable keeps the tab across rotation and process recreation. 0 is Home
                // and 1 is Settings.
                var tab by rememberSaveable { mutableIntStateOf(0) }
                // The labels come from string resources, so they follow the device language.
                Scaffold(
                    bottomBar = {
                        NavigationBar {
                            // Selecting an item only sets tab, which recomposes the Scaffold and
                            // swaps the body below.
                            NavigationBarItem(
                                selected = tab == 0,
                                onClick = { tab = 0 },
                                icon = { Icon(Icons.Filled.Home, contentDescription = null) },
                                label = { Text(stringResource(R.string.nav_home)) },
                            )
                            NavigationBarItem(
                                selected = tab == 1,
                                onClick = { tab = 1 },
                                icon = { Icon(Icons.Filled.Settings, contentDescription = null) },
                                label = { Text(stringResource(R.string.nav_settings)) },
                            )
                        }
                    }
                ) { padding ->
                    Box(Modifier.padding(padding)) {
                        // Any tab other than 0 shows Settings. The Box applies the Scaffold
                        // padding so the body is not drawn under the navigation bar.
                        if (tab == 0) HomeScreen() else SettingsScreen()
                    }
                }
            }
        }
    }
}
