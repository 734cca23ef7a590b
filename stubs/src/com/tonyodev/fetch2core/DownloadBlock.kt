// Stand-in for the Fetch download library's fetch2core (served by no registry here): only what Fetcher.kt uses.
package com.tonyodev.fetch2core

interface DownloadBlock
