package com.example.VegasGrand
