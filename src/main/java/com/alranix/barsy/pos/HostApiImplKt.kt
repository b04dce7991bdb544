package com.alranix.barsy.pos
